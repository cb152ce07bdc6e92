/*
 * Exercises activation, the home screen, Sync now, the diagnostics screen and the version policy
 * through MainActivity against a local Backend. start starts the backend for each test. launch
 * runs a block with the activity open and closes the scenario when the block returns, and some
 * tests launch twice to see what survives a restart or a seeded check-in. Backend settings such as
 * failWith, policy, revoke and closing it choose each reply. Holding the backend's lock in
 * synchronized blocks delays its reply, so a busy label can be seen. register and checkIn write
 * state directly before a launch, so the activity opens past activation.
 */
package com.albenia.capi.ui

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.albenia.capi.BuildConfig
import com.albenia.capi.MainActivity
import com.albenia.capi.crypto.PhotoSigner
import com.albenia.capi.data.Activation
import com.albenia.capi.data.DeviceRegistration
import com.albenia.capi.data.local.AppDatabase
import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.data.local.StudyPackageEntity
import com.albenia.capi.data.remote.ApiClient
import com.albenia.capi.data.remote.CheckInRequest
import com.albenia.capi.data.remote.SurveyApi
import com.albenia.capi.data.remote.apiJson
import com.albenia.capi.time.ClockReading
import com.albenia.capi.time.TrustedClock
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import stubs.host.DeviceHost

/** Activation, home, sync now, diagnostics and the app policy, used through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend
    private val app get() = DeviceHost.app

    @Before fun start() {
        backend = DeviceHost.start()
    }

    @After fun stop() = backend.close()

    /**
     * ActivityScenario is AutoCloseable, so use closes it even when the block throws.
     */
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /**
     * Waits for up to timeout milliseconds for text, matched exactly unless substring is set.
     */
    private fun shows(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun back() = compose.onNodeWithContentDescription("Back").performClick()

    /** The message banner repeats what the status banner shows. */
    private fun showsTwice(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 2 }

    /**
     * Presses Sync now until [message] shows: a sync that the app runs by itself makes it ignore a press. A press
     * is repeated only after a wait, so that no sync of the view model is left running when the test ends.
     */
    private fun syncNow(message: String, pressed: Boolean = false) {
        // Up to three rounds, each waiting 5 seconds. With pressed set, the first round only
        // waits, because the caller has already pressed. A failed click is ignored and the next
        // round tries again.
        repeat(3) { i ->
            if (i > 0 || !pressed) runCatching { click("Sync now") }
            if (runCatching { shows(message, timeout = 5_000) }.isSuccess) return
        }
        // A last wait with the full timeout fails the test if the message never showed.
        shows(message)
    }

    private fun register(code: String = "K7QX-2M4P") = runBlocking {
        val registration = DeviceRegistration(app)
        val api = SurveyApi(ApiClient(BuildConfig.BACKEND_URL, TrustedClock(app)) { registration.token() })
        Activation(app, api, registration, PhotoSigner()).activate(code)
    }

    /** A check-in of market_panel on this device only: running, or ended and waiting to be sent. */
    private fun checkIn(id: String, ended: Boolean) = runBlocking {
        val dir = File("stubs/backend/data/studies/market_panel")
        val db = AppDatabase.get(app)
        val clock = TrustedClock(app).read()
        val request = CheckInRequest(
            id, "market_panel", 3, 7, JsonObject(mapOf("market" to JsonPrimitive(1))), clock,
            JsonObject(emptyMap()), null, emptyList(), 0,
        )
        db.studyPackages().save(
            StudyPackageEntity(
                "market_panel", 3, 7, "Market panel", false, File(dir, "definition.json").readText(),
                File(dir, "fieldwork.json").readText(), 0L,
            ),
        )
        db.checkIns().insert(
            CheckInEntity(
                id, "market_panel", 3, 7, "Market panel", "", apiJson.encodeToString(CheckInRequest.serializer(), request),
                System.currentTimeMillis(), if (ended) apiJson.encodeToString(ClockReading.serializer(), clock) else null,
                if (ended) "manual" else null, false,
            ),
        )
    }

    private fun holdVersionLabel() {
        // The label must read exactly "Version 1.3 (4)".
        val label = compose.onNodeWithText("Version 1.3 (4)").performScrollTo()
        label.performTouchInput { down(center) }
        // The finger stays down while the test clock moves 5.1 seconds.
        compose.mainClock.advanceTimeBy(5_100)
        // Diagnostics replaced the label, so the finger lifts off the screen.
        compose.onRoot().performTouchInput { up() }
    }

    @Test fun `activation cleans the code, shows the busy label, opens home and survives a restart`() {
        launch {
            shows("Activate this device")
            val field = compose.onNode(hasSetTextAction())
            // The input is upper-cased, its newline becomes a space, and it is cut to 12
            // characters: "ab\ncd-efgh-ijklmn" becomes "AB CD-EFGH-I".
            field.performTextInput("ab\ncd-efgh-ijklmn")
            field.assert(hasText("AB CD-EFGH-I"))
            // A code one character short keeps Activate disabled, and the full code enables it.
            field.performTextReplacement("k7qx-2m4")
            compose.onNodeWithText("Activate").assertIsNotEnabled()
            field.performTextReplacement("k7qx-2m4p")
            // The stand-in answers once the test lets go of it, so the busy label can be seen.
            synchronized(backend) {
                click("Activate")
                shows("Activating…")
            }
            // Home shows the activated operator and the Start check-in button.
            shows("Mira Kola (101)")
            shows("Start check-in")
        }
        // After the backend and the activity restart, home still shows the same operator, so the
        // registration persisted.
        backend.close()
        backend = DeviceHost.start()
        launch { shows("Mira Kola (101)") }
    }

    @Test fun `activation shows each refusal and the form stays usable`() {
        launch {
            shows("Activate this device")
            fun attempt(code: String, message: String) {
                // Dismisses the OK dialog of the previous refusal so that the field can be edited.
                if (compose.onAllNodesWithText("OK").fetchSemanticsNodes().isNotEmpty()) click("OK")
                compose.onNode(hasSetTextAction()).performTextReplacement(code)
                click("Activate")
                shows(message)
                compose.onNodeWithText("Activate").assertIsEnabled()
            }
            val policy = backend.policy
            // A minimum above this build refuses activation as too old. The old policy is restored
            // afterwards.
            backend.policy = buildJsonObject { put("minVersionCode", 5); put("latestVersionCode", 5) }
            attempt("K7QX-2M4P", "This app version is too old. Install the update.")
            backend.policy = policy
            // Five invalid codes, then a valid one is refused for too many tries. With the backend
            // closed, the refusal becomes no connection.
            repeat(5) { attempt("AAAA-BBBB", "This activation code is not valid or has already been used.") }
            attempt("K7QX-2M4P", "Too many tries. Wait 1 minutes and try again.")
            backend.close()
            attempt("K7QX-2M4P", "No connection to the server. Try again later.")
        }
        // No refusal leaves a registration behind.
        assertNull(DeviceRegistration(app).current())
    }

    @Test fun `forget and a 401 return to activation and clear the registration`() {
        register()
        launch {
            shows("Mira Kola (101)")
            // Forgetting clears the registration, and a second code activates a different
            // operator.
            click("Forget activation")
            shows("Activate this device")
            assertNull(DeviceRegistration(app).current())
            compose.onNode(hasSetTextAction()).performTextInput("T3VB-8HWD")
            click("Activate")
            shows("Arben Dushi (102)")
            // A 401 on Start check-in returns to activation and clears the registration.
            backend.failWith = 401
            click("Start check-in")
            shows("This device is no longer activated. Activate it again.")
            shows("Activate this device")
            assertNull(DeviceRegistration(app).current())
        }
    }

    @Test fun `home shows the queue and Sync now reports each outcome`() {
        register()
        launch {
            shows("Mira Kola (101)")
            syncNow("Sync done.")
            shows("Last success:", substring = true)
            // The stand-in knows no check-in x, so its end is refused and quarantined.
            checkIn("x", ended = true)
            // While the lock is held, the sync waits and its button shows Syncing… disabled.
            // pressed = true then only waits for the result of that press.
            synchronized(backend) {
                click("Sync now")
                shows("Syncing…")
                compose.onNodeWithText("Syncing…").assertIsNotEnabled()
            }
            syncNow("Sync done; 1 items quarantined.", pressed = true)
            shows("Quarantined: 1")
            checkIn("y", ended = true)
            // With a 503, the new ended check-in stays pending and the sync is retried later.
            backend.failWith = 503
            syncNow("Sync will retry later.")
            shows("Pending: 1")
            // A 401 during sync returns to activation.
            backend.failWith = 401
            syncNow("This device is no longer activated. Activate it again.")
            shows("Activate this device")
        }
    }

    @Test fun `diagnostics opens on a long hold, checks the server and goes back`() {
        register()
        launch {
            shows("Mira Kola (101)")
            holdVersionLabel()
            shows("Diagnostics")
            shows("Server reached at", substring = true)
            // Diagnostics lists the version, registration, status, queue counts and time details.
            for (text in listOf("1.3 (4)", "1 • Mira Kola (101)", "Active", "0 (0 / 0 / 0 / 0)", "Trusted time", "Offset", "Automatic time", "Time zone")) {
                shows(text)
            }
            // Check again reports a 500 as a server error and a closed backend as no connection.
            backend.failWith = 500
            click("Check again")
            shows("Server error (500)")
            backend.close()
            click("Check again")
            shows("No connection to the server.")
            back()
            shows("Start check-in")
        }
        // With a running check-in seeded, home shows Start interview, and back from diagnostics
        // returns there.
        checkIn("c1", ended = false)
        launch {
            shows("Start interview")
            holdVersionLabel()
            shows("Diagnostics")
            back()
            shows("Start interview")
        }
    }

    @Test fun `a newer version offers its download, and an outdated answer requires the update`() {
        register()
        launch {
            shows("Mira Kola (101)")
            // The minimum allows this build while latest is above the 4 in its version label, so
            // an update is offered but not required.
            backend.policy = buildJsonObject { put("minVersionCode", 4); put("latestVersionCode", 5); put("apkUrl", "https://example.org/capi.apk") }
            // The policy fetched on Start check-in is stored; the study list opens meanwhile.
            click("Start check-in")
            shows("Studies")
            back()
            shows("A new version is available.")
            click("Download")
            val opened = shadowOf(app).nextStartedActivity
            // Download opens the policy's apkUrl with ACTION_VIEW.
            assertEquals(Intent.ACTION_VIEW to "https://example.org/capi.apk", opened.action to opened.dataString)
            // A 426 stores that the update is required, and home then shows that this version is
            // no longer allowed.
            backend.failWith = 426
            click("Start check-in")
            shows("This app version is too old. Install the update.")
            back()
            shows("This version is no longer allowed. Update the app.")
        }
    }

    @Test fun `a minimum above this build blocks new check-ins and interviews`() {
        register()
        // Set before launch, so home already shows that the version is not allowed.
        backend.policy = buildJsonObject { put("minVersionCode", 5); put("latestVersionCode", 5) }
        launch {
            shows("This version is no longer allowed. Update the app.")
            click("Start check-in")
            // Start check-in is refused with the same text in both banners.
            showsTwice("This version is no longer allowed. Update the app.")
        }
        checkIn("c1", ended = false)
        launch {
            // Start interview acts once the running check-in's context is built, which shows its end.
            shows("Ends at", substring = true)
            click("Start interview")
            shows("This version is no longer allowed. Update the app.")
            // Start interview is refused by its message while the button stays enabled.
            compose.onNodeWithText("Start interview").assertIsEnabled()
        }
        // The blocked Start check-in never requested the study list.
        assertFalse(backend.calls.any { it.startsWith("GET /studies") })
    }

    @Test fun `a device the backend reports revoked shows it and cannot start a check-in`() {
        register()
        // Registration 1 is revoked on the backend before the launch.
        backend.revoke(1)
        launch {
            shows("Mira Kola (101)")
            click("Start check-in")
            // The study list's refusal, or the status report of the sync at start, marks the device revoked.
            shows("This device has been revoked.")
            // Leaves the study list if it opened, so the second Start check-in starts from home.
            if (compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty()) back()
            shows("This device has been revoked.")
            click("Start check-in")
            showsTwice("This device has been revoked.")
        }
        // Once the device is known to be revoked, no further study list request is made.
        assertTrue(backend.calls.count { it == "GET /studies" } <= 1)
    }
}
