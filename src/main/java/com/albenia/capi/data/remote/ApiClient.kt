/*
 * Sends requests to the backend and maps every answer onto an ApiResult. The public get and post
 * variants all funnel into call, which builds the URL and the request, runs it on the IO
 * dispatcher and feeds the answer's Date header to the clock. resultOf then chooses the result
 * from the status code. A single OkHttpClient in the companion object is shared by every instance.
 */
package com.albenia.capi.data.remote

import com.albenia.capi.time.TrustedClock
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** JSON of request and answer bodies; keys this app does not know are skipped when decoding. */
val apiJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Calls the backend at [baseUrl]. Authenticated calls carry [token] as a bearer token, and every
 * answer's Date header anchors [clock] with the elapsed times taken around the call.
 */
class ApiClient(
    private val baseUrl: String,
    private val clock: TrustedClock,
    private val token: () -> String?,
) {
    /**
     * A GET, since call adds no body; decoding happens only on a 2xx.
     */
    suspend fun <T> get(
        path: String,
        deserializer: DeserializationStrategy<T>,
        authenticated: Boolean = true,
    ): ApiResult<T> = call(path, null, authenticated) { apiJson.decodeFromString(deserializer, it) }

    suspend fun <B, T> post(
        path: String,
        body: B,
        serializer: SerializationStrategy<B>,
        deserializer: DeserializationStrategy<T>,
        authenticated: Boolean = true,
    ): ApiResult<T> = call(path, apiJson.encodeToString(serializer, body).toRequestBody(JSON), authenticated) {
        apiJson.decodeFromString(deserializer, it)
    }

    /**
     * Always authenticated, because post's default is used.
     */
    suspend fun <T> postJson(path: String, body: JsonElement, deserializer: DeserializationStrategy<T>): ApiResult<T> =
        post(path, body, JsonElement.serializer(), deserializer)

    /** For calls whose answer carries nothing the caller needs: a 2xx is Ok(Unit) whatever its body. */
    suspend fun postJsonIgnoringBody(path: String, body: JsonElement): ApiResult<Unit> =
        call(path, body.toString().toRequestBody(JSON), true) { }

    suspend fun <T> postMultipart(
        path: String,
        body: MultipartBody,
        deserializer: DeserializationStrategy<T>,
    ): ApiResult<T> = call(path, body, true) { apiJson.decodeFromString(deserializer, it) }

    private suspend fun <T> call(
        path: String,
        body: RequestBody?,
        authenticated: Boolean,
        decode: (String) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // A blank or unparseable base gives NotConfigured before any network use. A trailing slash
        // is trimmed first, so a base ending in one and a path starting with one join with a
        // single slash.
        val url = baseUrl.takeIf { it.isNotBlank() }?.let { "${it.trimEnd('/')}$path".toHttpUrlOrNull() }
            ?: return@withContext ApiResult.NotConfigured
        val request = Request.Builder().url(url).apply {
            // Only a body makes this a POST; without one, the builder's default GET stays.
            if (body != null) post(body)
            // token is read anew for each call, and a null token sends the call without an
            // Authorization header.
            if (authenticated) token()?.let { header("Authorization", "Bearer $it") }
        }.build()
        try {
            // The elapsed times are taken just before and just after execute, so the clock can
            // bracket the server's Date between them.
            val sent = clock.elapsedNow()
            http.newCall(request).execute().use { response ->
                val received = clock.elapsedNow()
                // A missing or unparseable Date header leaves the clock untouched.
                response.headers.getDate("Date")?.let { clock.onServerTime(it.time, sent, received) }
                resultOf(response, decode)
            }
        } catch (e: IOException) {
            // Any IOException is caught here, whether the connection fails or the body read inside
            // resultOf fails, and gives status null; other exceptions propagate.
            ApiResult.Unavailable(null)
        }
    }

    /**
     * The order of checks matters: 413 and 429 must precede the 400..499 case. For example, 429
     * with "Retry-After: 120" gives Unavailable(429, 120), and an HTTP-date Retry-After gives a
     * null wait.
     */
    private fun <T> resultOf(response: Response, decode: (String) -> T): ApiResult<T> {
        val status = response.code
        // The whole body is read as text, even for errors, and a missing body gives an empty
        // string.
        val text = response.body?.string().orEmpty()
        return when {
            response.isSuccessful -> try {
                ApiResult.Ok(decode(text))
            } catch (e: SerializationException) {
                // An answer that doesn't read as the expected body is the server's fault, not ours.
                ApiResult.Unavailable(status)
            }
            status == 401 -> ApiResult.Unauthorized
            status == 426 -> ApiResult.Outdated
            status == 413 || status == 429 || status >= 500 ->
                ApiResult.Unavailable(status, response.header("Retry-After")?.trim()?.toLongOrNull())
            // For example, 404 gives Refused with whatever errorCodeOf finds in the body.
            status in 400..499 -> ApiResult.Refused(errorCodeOf(text), status)
            else -> ApiResult.Unavailable(status)
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One shared client for every ApiClient.
         */
        val http = OkHttpClient()
    }
}
