package com.albenia.capi.ui.interview

import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.study.Study
import com.albenia.capi.study.checkin.CheckInForm
import com.albenia.capi.study.checkin.CheckInValues
import com.albenia.capi.study.interview.Questionnaire
import com.albenia.capi.study.rules.StudyRules
import java.time.Instant

/** Everything the running interview screen works with. */
class RunningContext(
    val checkIn: CheckInEntity,
    val study: Study,
    val form: CheckInForm,
    val values: CheckInValues,
    val startedAt: Instant,
    val rules: StudyRules,
    val questionnaire: Questionnaire,
    val endsAt: Instant,
)
