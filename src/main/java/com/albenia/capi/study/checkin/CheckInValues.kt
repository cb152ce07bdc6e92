package com.albenia.capi.study.checkin

import com.albenia.capi.study.expr.Value

/**
 * The enumerator's working answers.
 *
 * [texts] keeps what was **typed**, separately from what it parsed to in [values].
 */
data class CheckInValues(
    val values: Map<String, Value?> = emptyMap(),
    val texts: Map<String, String> = emptyMap(),
)
