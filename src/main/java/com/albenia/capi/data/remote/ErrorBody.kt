package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable

/**
 * Decodes even when the code property is absent, leaving it null; private to this file.
 */
@Serializable
private data class ErrorBody(val code: String? = null)

/** The code of an error answer's body, or null when the body is not such JSON or names none. */
internal fun errorCodeOf(body: String): String? =
    runCatching { apiJson.decodeFromString(ErrorBody.serializer(), body).code }.getOrNull()
