/*
 * Holds one check-in as a kotlinx-serializable record, pairing identifiers and version numbers
 * with free-form JSON field values, a start clock reading, location JSON, flags and a planned
 * photo count.
 */
package com.albenia.capi.data.remote

import com.albenia.capi.time.ClockReading
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Only proximityMeters has a default, so callers may leave it out, while location accepts any JSON
 * element rather than only an object like fields.
 */
@Serializable
data class CheckInRequest(
    val id: String,
    val study: String,
    val definitionVersion: Int,
    val dataRevision: Int,
    val fields: JsonObject,
    val startedAt: ClockReading,
    val location: JsonElement,
    val proximityMeters: Double? = null,
    val flags: List<String>,
    val photosPlanned: Int,
)
