/*
 * Serializable record pairing an interviewer's integer number with a name.
 */
package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class InterviewerDto(
    val number: Int,
    val name: String,
)
