package com.albenia.capi.capture

import kotlinx.serialization.Serializable

/**
 * One position reading. [accuracyMeters] is null when the provider gives none; [isMock] is true
 * when the fix came from a mock-location provider.
 */
@Serializable
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val isMock: Boolean,
)
