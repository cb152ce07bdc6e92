/*
 * Serializable table declaration with its name, column list, and optional coordinate and
 * time-window lists.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to their defaults: no columns, and null for the two lists.
 */
@Serializable
data class TableDecl(
    val name: String,
    val columns: List<ColumnDecl> = emptyList(),
    val coordinates: List<String>? = null,
    val timeWindow: List<String>? = null,
)
