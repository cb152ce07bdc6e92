/*
 * Tests ApiClient against a MockWebServer. Each answer call queues one response, and calls consume
 * the queue in order. The first test checks when the bearer token is sent and how bodies are
 * encoded and decoded. The second maps statuses, bodies and failures to ApiResult values. The
 * third checks that a response's Date header sets the trusted clock, as seen by a separate
 * TrustedClock instance.
 */
package com.albenia.capi.data.remote

import com.albenia.capi.time.TrustedClock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private val clock = TrustedClock(RuntimeEnvironment.getApplication())
    /**
     * The token provider always returns t0k, so the Authorization header can be compared exactly.
     */
    private val api by lazy { ApiClient(server.url("/").toString(), clock) { "t0k" } }

    @After
    fun stop() = server.shutdown()

    private fun answer(status: Int, body: String = "", vararg headers: Pair<String, String>) =
        server.enqueue(MockResponse().setResponseCode(status).setBody(body).apply {
            headers.forEach { (name, value) -> setHeader(name, value) }
        })

    @Test
    fun `sends the token only on authenticated calls and decodes the answer`() = runBlocking {
        answer(200, """{"minVersionCode":3,"latestVersionCode":5,"unknown":true}""")
        // The extra unknown key does not fail decoding.
        assertEquals(ApiResult.Ok(AppPolicy(3, 5)), api.get("/app", AppPolicy.serializer()))
        assertEquals("Bearer t0k", server.takeRequest().getHeader("Authorization"))

        answer(200, """{"deviceId":7,"token":"new","interviewer":{"number":12,"name":"Ana"}}""")
        val request = ActivateRequest("CODE", "aid", "model", "15", 4, "key", "TEE")
        // The final false marks the call as unauthenticated, so no Authorization header is sent.
        val result = api.post("/activate", request, ActivateRequest.serializer(), ActivateResponse.serializer(), false)
        assertEquals(ApiResult.Ok(ActivateResponse(7, "new", InterviewerDto(12, "Ana"))), result)
        val sent = server.takeRequest()
        assertNull(sent.getHeader("Authorization"))
        // The body is decoded back with apiJson to confirm that the request went out unchanged.
        assertEquals(request, apiJson.decodeFromString(ActivateRequest.serializer(), sent.body.readUtf8()))
    }

    @Test
    fun `maps each kind of refusal and failure`() = runBlocking {
        // The refusal cases show that a JSON error body supplies Refused's code, while a non-JSON
        // body leaves it null. The 200 case shows that an undecodable success body becomes
        // Unavailable with its status.
        val cases = listOf(
            Triple(401, "", ApiResult.Unauthorized),
            Triple(426, "", ApiResult.Outdated),
            Triple(422, """{"code":"rule_violation","message":"no"}""", ApiResult.Refused("rule_violation", 422)),
            Triple(403, "<html>forbidden</html>", ApiResult.Refused(null, 403)),
            Triple(413, "", ApiResult.Unavailable(413, null)),
            Triple(503, "", ApiResult.Unavailable(503, null)),
            Triple(200, "not json", ApiResult.Unavailable(200, null)),
        )
        for ((status, body, expected) in cases) {
            answer(status, body)
            assertEquals("HTTP $status", expected, api.get("/app", AppPolicy.serializer()))
        }
        // The Retry-After value of 30 ends up as the second field of Unavailable.
        answer(429, "", "Retry-After" to "30")
        assertEquals(ApiResult.Unavailable(429, 30), api.postJsonIgnoringBody("/events", JsonObject(emptyMap())))

        // An empty base URL gives NotConfigured, even with a null token.
        assertEquals(ApiResult.NotConfigured, ApiClient("", clock) { null }.get("/app", AppPolicy.serializer()))
        server.shutdown()
        // With the server down there is no status at all, only Unavailable(null).
        assertEquals(ApiResult.Unavailable(null), api.get("/app", AppPolicy.serializer()))
    }

    @Test
    fun `anchors the trusted clock to the answer's Date header`() = runBlocking {
        answer(204, "", "Date" to "Tue, 01 Jun 2027 10:00:00 GMT")
        assertEquals(ApiResult.Ok(Unit), api.postJsonIgnoringBody("/x", JsonObject(emptyMap())))
        // A new TrustedClock on the same application reads the time that was just anchored, so the
        // anchor outlives the instance that set it.
        val trusted = TrustedClock(RuntimeEnvironment.getApplication()).trustedNow()!!
        // 1_811_844_000_000 is the Date header's instant in epoch milliseconds. The trusted time
        // may run ahead of it by up to SLACK_MILLIS of elapsed test time.
        assertTrue("trusted $trusted", trusted - 1_811_844_000_000L in 0..SLACK_MILLIS)
    }

    private companion object {
        const val SLACK_MILLIS = 10_000L
    }
}
