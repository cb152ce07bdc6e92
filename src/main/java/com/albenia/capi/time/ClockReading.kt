/*
 * Holds one serializable snapshot of the device clock, boot session and time settings, plus
 * optional server-derived time.
 */
package com.albenia.capi.time

import kotlinx.serialization.Serializable

/**
 * TrustedClock.read fills anchor and trustedMillis only when a same-boot anchor yields a trusted
 * time; otherwise both stay null.
 */
@Serializable
data class ClockReading(
    val deviceMillis: Long,
    val elapsedRealtimeMillis: Long,
    val bootCount: Int,
    val autoTime: Boolean,
    val timeZone: String,
    val anchor: Anchor? = null,
    val trustedMillis: Long? = null,
)
