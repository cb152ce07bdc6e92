package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/** A column of assignment data. */
@Serializable
data class AssignmentColumn(
    val name: String,
    val table: String? = null,
    val type: ValueType? = null,
    val optional: Boolean = false,
)
