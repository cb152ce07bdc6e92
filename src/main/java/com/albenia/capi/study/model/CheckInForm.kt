/*
 * Serializable check-in form where only fields is required; missing photos become an empty list
 * and missing proximity becomes null.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInForm(
    val fields: List<CheckInField>,
    val photos: List<PhotoCategory> = emptyList(),
    val proximity: Proximity? = null,
)
