package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable

/**
 * Decodes even when the code property is absent, leaving it null; private to this file.
 */
@Serializable
private data class ErrorBody(val code: String? = null)
