/*
 * Holds a numeric device id, a token and an InterviewerDto, all serializable by
 * kotlinx.serialization.
 */
package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ActivateResponse(
    val deviceId: Long,
    val token: String,
    val interviewer: InterviewerDto,
)
