package com.albenia.capi.data.remote

/** What one backend call came back with. */
sealed interface ApiResult<out T> {
    /** A 2xx answer and its decoded body. */
    data class Ok<out T>(val value: T) : ApiResult<T>

    /** 401: the bearer token is missing, unknown or withdrawn. */
    data object Unauthorized : ApiResult<Nothing>

    /** 426: the server no longer accepts this app version. */
    data object Outdated : ApiResult<Nothing>

    /** Any other 4xx, with the code of the server's error body when it names one. */
    data class Refused(val code: String?, val status: Int) : ApiResult<Nothing>

    /**
     * 413, 429, 5xx or an answer that can't be read; [status] is null when the server could not be
     * reached. [retryAfterSeconds] is the Retry-After header, when given in seconds.
     */
    data class Unavailable(val status: Int?, val retryAfterSeconds: Long? = null) : ApiResult<Nothing>

    /** This build names no backend. */
    data object NotConfigured : ApiResult<Nothing>
}
