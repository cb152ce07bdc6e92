package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/**
 * A proximity requirement.
 *
 * - [field] — name of the field that serves as the anchor
 * - [radius] — distance from the anchor, as text
 */
@Serializable
data class Proximity(
    val field: String,
    val radius: String
)
