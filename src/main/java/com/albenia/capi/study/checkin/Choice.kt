package com.albenia.capi.study.checkin

/** One offered answer to a code field. */
data class Choice(
    val code: Long,
    val label: String,
    val group: String?,
    /** Distance in metres, or `null` when unknown. */
    val distanceMeters: Double?,
    /** Whether this answer asks for a specified text beside it. */
    val specify: Boolean,
    /** Label shown for the specify entry, if any. */
    val specifyLabel: String? = null,
)
