/*
 * Holds one coded choice: an integer code, its label, an optional specify flag with its label, and
 * free-form JSON attributes.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When decoding, fields missing from the input take the defaults given below.
 */
@Serializable
data class Option(
    val code: Int,
    val label: String,
    val specify: Boolean = false,
    val specifyLabel: String? = null,
    val attrs: Map<String, JsonElement> = emptyMap(),
)
