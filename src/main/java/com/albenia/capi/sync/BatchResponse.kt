package com.albenia.capi.sync

import kotlinx.serialization.Serializable

/** Batch response: `{"results":[...]}`. */
@Serializable
internal data class BatchResponse(val results: List<BatchResult>)
