/*
 * Serializable description of one column: name, value type, optionality and optional table.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of serialized input, becoming false and null.
 */
@Serializable
data class ColumnDecl(
    val name: String,
    val type: ValueType,
    val optional: Boolean = false,
    val table: String? = null
)
