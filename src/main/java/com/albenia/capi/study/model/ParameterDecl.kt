/*
 * Declares a named parameter with a ValueType, an optional label and a default value held as JSON.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * A missing default decodes as JsonNull, so default is never Kotlin null.
 */
@Serializable
data class ParameterDecl(
    val name: String,
    val type: ValueType,
    val default: JsonElement = JsonNull,
    val label: String? = null,
)
