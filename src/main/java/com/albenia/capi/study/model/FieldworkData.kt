/*
 * Serializable study fieldwork payload, with parameters, tables and assignments kept as untyped
 * JSON.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Only study and fieldwork must be present; other fields fall back to null or empty.
 */
@Serializable
data class FieldworkData(
    val study: String,
    val revision: Int? = null,
    val fieldwork: FieldworkPeriod,
    val parameters: Map<String, JsonElement> = emptyMap(),
    val tables: Map<String, List<JsonObject>> = emptyMap(),
    val assignments: List<JsonObject> = emptyList(),
)
