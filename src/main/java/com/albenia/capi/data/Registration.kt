package com.albenia.capi.data

/**
 * What this device is registered as.
 */
data class Registration(
    val deviceId: Long,
    val interviewerNumber: Int,
    val interviewerName: String,
)
