package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/**
 * A photo category.
 *
 * - [category] — serialized category key
 * - [label]    — human-readable label
 * - [min]      — minimum count for this category (default 0)
 * - [max]      — maximum count for this category (null if not set)
 */
@Serializable
data class PhotoCategory(
    val category: String,
    val label: String,
    val min: Int = 0,
    val max: Int? = null
)
