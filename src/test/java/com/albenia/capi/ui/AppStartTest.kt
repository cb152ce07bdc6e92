/*
 * Launches MainActivity on devices in three states and waits for the text of the screen each state
 * should open. Before each test DeviceHost.start supplies the Backend, and after each test the
 * Backend is closed. register activates through the same API path the app uses. The
 * running-check-in case also stores the study package and a check-in row directly in the database
 * before launch.
 */
package com.albenia.capi.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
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
import com.albenia.capi.time.TrustedClock
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend
import stubs.host.DeviceHost

/** The app starts on the screen that fits the device: activation, home, or the running check-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The rule starts no activity of its own; each test launches MainActivity through
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend
    /**
     * A getter, so the application is read from DeviceHost each time, after start has run.
     */
    private val app get() = DeviceHost.app

    @Before fun start() {
        backend = DeviceHost.start()
    }

    @After fun stop() = backend.close()

    /**
     * Waits up to 15 s for a node with the text, then asserts it exists; use closes the scenario
     * afterwards.
     */
    private fun launch(expected: String) {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) { compose.onAllNodesWithText(expected).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(expected).assertExists()
        }
    }

    /**
     * The activation outcome is not checked here; the screen that opens shows whether registration
     * worked.
     */
    private fun register() = runBlocking {
        val registration = DeviceRegistration(app)
        val api = SurveyApi(ApiClient(BuildConfig.BACKEND_URL, TrustedClock(app)) { registration.token() })
        Activation(app, api, registration, PhotoSigner()).activate("K7QX-2M4P")
    }

    @Test fun `an unregistered device opens activation`() {
        launch("Activate this device")
    }

    @Test fun `a registered device opens home`() {
        register()
        launch("Start check-in")
    }

    @Test fun `a running check-in opens the running screen`() {
        register()
        // The path is relative to the directory the tests run in.
        val studyDir = File("stubs/backend/data/studies/market_panel")
        val db = AppDatabase.get(app)
        val request = CheckInRequest(
            "c1", "market_panel", 3, 7, JsonObject(mapOf("market" to JsonPrimitive(1))), TrustedClock(app).read(),
            JsonObject(emptyMap()), null, emptyList(), 0,
        )
        runBlocking {
            // The study package the check-in names is stored locally, with its definition and
            // fieldwork read from the backend's data.
            db.studyPackages().save(
                StudyPackageEntity(
                    "market_panel", 3, 7, "Market panel", false, File(studyDir, "definition.json").readText(),
                    File(studyDir, "fieldwork.json").readText(), 0L,
                ),
            )
            // The row is inserted but never ended, unlike SyncFixture.endedCheckIn, so the app
            // should open it as the running check-in.
            db.checkIns().insert(
                CheckInEntity(
                    "c1", "market_panel", 3, 7, "Market panel", "", apiJson.encodeToString(CheckInRequest.serializer(), request),
                    System.currentTimeMillis(), null, null, false,
                ),
            )
        }
        launch("Start interview")
    }
}
