package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Study package; `definition` and `fieldwork` are kept as raw JSON. */
@Serializable
data class StudyPackageDto(
    val study: String,
    val version: Int,
    val isDraft: Boolean,
    val definition: JsonElement,
    val fieldwork: JsonElement,
)
