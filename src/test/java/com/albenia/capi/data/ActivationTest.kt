/*
 * Runs activation end to end against a stub backend that is started before each test and closed
 * after it. The activate helper builds a new DeviceRegistration, API client and Activation for
 * every call. The client gets its token lazily from the registration, so a stored token is used on
 * later calls. The PhotoSigner test checks signing and local verification with the key it creates.
 */
package com.albenia.capi.data

import com.albenia.capi.BuildConfig
import com.albenia.capi.crypto.PhotoSigner
import com.albenia.capi.data.remote.ApiClient
import com.albenia.capi.data.remote.SurveyApi
import com.albenia.capi.time.TrustedClock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend
import stubs.host.DeviceHost

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private lateinit var backend: Backend
    private val app get() = DeviceHost.app

    @Before fun start() {
        backend = DeviceHost.start()
    }

    @After fun stop() = backend.close()

    /**
     * The url parameter lets a test pass an empty backend address to reach NotConfigured.
     */
    private fun activate(code: String, url: String = BuildConfig.BACKEND_URL) = runBlocking {
        val registration = DeviceRegistration(app)
        Activation(app, SurveyApi(ApiClient(url, TrustedClock(app)) { registration.token() }), registration, PhotoSigner())
            .activate(code)
    }

    @Test fun `a good code registers the device and keeps its token`() {
        // The surrounding spaces and newline do not stop the code from matching.
        val outcome = activate(" K7QX-2M4P\n")
        assertEquals(ActivationOutcome.Activated(Registration(1, 101, "Mira Kola")), outcome)
        val stored = DeviceRegistration(app)
        assertEquals(Registration(1, 101, "Mira Kola"), stored.current())
        // The stored token is the one the stub backend issued for device 1.
        assertEquals(backend.devices.getValue(1).token, stored.token())
    }

    @Test fun `bad codes, the lock, no backend setting and no server`() {
        // Five wrong codes each give InvalidCode, and the sixth attempt is locked even with a good
        // code.
        repeat(5) { assertEquals(ActivationOutcome.InvalidCode, activate("AAAA-BBBB")) }
        val locked = activate("K7QX-2M4P") as ActivationOutcome.RateLimited
        // The range 59..60 allows for a second passing between the lock and the check.
        assertTrue("${locked.retryAfterSeconds}", locked.retryAfterSeconds in 59L..60L)
        assertEquals(ActivationOutcome.NotConfigured, activate("K7QX-2M4P", url = ""))
        backend.close()
        // Closing the backend turns the same call into Offline.
        assertEquals(ActivationOutcome.Offline, activate("K7QX-2M4P"))
        // None of the failed attempts stored a registration.
        assertNull(DeviceRegistration(app).current())
    }

    @Test fun `PhotoSigner signs a payload that its key verifies`() {
        val signer = PhotoSigner()
        assertEquals("Software", signer.ensureKey().securityLevel)
        val signature = signer.sign("payload")
        assertTrue(signer.verifyLocally("payload", signature))
        // Changing one character breaks verification.
        assertFalse(signer.verifyLocally("payload.", signature))
    }
}
