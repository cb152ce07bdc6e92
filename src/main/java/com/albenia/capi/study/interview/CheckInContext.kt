package com.albenia.capi.study.interview

import com.albenia.capi.study.checkin.CheckInForm
import com.albenia.capi.study.checkin.CheckInValues
import java.time.Instant

/** State for a check-in: its form, the entered values and when it was started. */
class CheckInContext(
    val form: CheckInForm,
    val values: CheckInValues,
    val startedAt: Instant,
)
