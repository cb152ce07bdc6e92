package com.albenia.capi.sync

import kotlinx.serialization.Serializable

/** One batch result. */
@Serializable
internal data class BatchResult(
    val id: String = "",
    val revision: Int? = null,
    val status: String,
    val code: String? = null,
)
