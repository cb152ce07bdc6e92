/*
 * Runs the interview screens of MainActivity under Robolectric against the Backend that
 * DeviceHost.start returns, one fresh Backend per test. Each test first calls checkIn to activate
 * the device, have the Backend confirm check-in c1 and write the matching package and check-in
 * rows into Room. Only then does it call launch, because launch waits for the check-in screen.
 * Inside launch it clicks and types by visible text. It checks results through stored, which polls
 * the interview table, because saves land after the UI has already changed.
 */
package com.albenia.capi.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.albenia.capi.BuildConfig
import com.albenia.capi.MainActivity
import com.albenia.capi.crypto.PhotoSigner
import com.albenia.capi.data.Activation
import com.albenia.capi.data.AppPolicyStore
import com.albenia.capi.data.DeviceRegistration
import com.albenia.capi.data.local.AppDatabase
import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.data.local.InterviewEntity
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend
import stubs.host.DeviceHost

/** Interviews in a running check-in at the Wholesale Market (open all day), through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class InterviewTest {
    /**
     * An empty rule starts no activity of its own, so launch supplies the screen through
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend
    private val app get() = DeviceHost.app
    private val db get() = AppDatabase.get(app)

    @Before fun start() {
        // A new Backend per test keeps its used activation codes, its policy and its calls list
        // from leaking between tests.
        backend = DeviceHost.start()
        DeviceHost.grantPermissions()
    }

    @After fun stop() = backend.close()

    /** A registered device with check-in c1 confirmed by the stand-in, its package pinned with [fieldwork]. */
    private fun checkIn(fieldwork: String = FIELDWORK) = runBlocking {
        val registration = DeviceRegistration(app)
        val clock = TrustedClock(app)
        val api = SurveyApi(ApiClient(BuildConfig.BACKEND_URL, clock) { registration.token() })
        // Activation has to come first, because the api's token lambda reads registration.token()
        // on every call after it.
        Activation(app, api, registration, PhotoSigner()).activate("K7QX-2M4P")
        val fields = JsonObject(mapOf("market" to JsonPrimitive(4), "contact_name" to JsonPrimitive("Ana")))
        // The same 3 and 7 go into the package and check-in rows below, so the local copies agree
        // with what the Backend confirmed.
        val request = CheckInRequest("c1", "market_panel", 3, 7, fields, clock.read(), JsonObject(emptyMap()), null, emptyList(), 0)
        api.createCheckIn(request)
        // Only this local package gets the given fieldwork text; the Backend keeps reading its own
        // file, so a test can change the app's rules without changing the server.
        db.studyPackages().save(StudyPackageEntity("market_panel", 3, 7, "Market panel", false, DEFINITION, fieldwork, 0L))
        // The stored request is encoded with apiJson, so the app decodes it as it would one it
        // sent itself.
        db.checkIns().insert(
            CheckInEntity("c1", "market_panel", 3, 7, "Market panel", "", apiJson.encodeToString(CheckInRequest.serializer(), request),
                System.currentTimeMillis(), null, null, false),
        )
    }

    /**
     * Opens the app on the running check-in once its context is built (it shows the end time) and its start-up calls
     * went out: an answer re-anchors the trusted clock on a whole-second Date, which mid-interview could set it back.
     */
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        waitFor("Ends at")
        compose.waitUntil(15_000) { compose.waitForIdle(); backend.calls.containsAll(listOf("GET /app", "POST /device/status")) }
        // On failure the screen is printed and the error rethrown, so the test still fails; use
        // closes the scenario either way.
        try { block() } catch (e: Throwable) { stubs.host.printScreen(compose); throw e }
    }

    /**
     * The match is by substring, so a label that goes on past the given text still counts;
     * waitUntil throws after 15 s.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.waitForIdle(); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the stored interview [id], or else the open one of c1, to match [test]. */
    private fun stored(id: String? = null, test: (InterviewEntity) -> Boolean = { true }): InterviewEntity {
        var row: InterviewEntity? = null
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            // Calling waitForIdle on each poll lets pending saves and recompositions run before
            // the row is read again.
            row = runBlocking { if (id != null) db.interviews().get(id) else db.interviews().inProgress("c1") }
            // A missing row gives null here, which is not true, so polling goes on until the row
            // exists and passes the test.
            row?.let(test) == true
        }
        // The !! cannot fail here, because waitUntil throws on timeout before this line is
        // reached.
        return row!!
    }

    /**
     * Scrolling is tried and its failure ignored, because a node outside any scrollable container
     * throws on performScrollTo; the click fails if the text matches no node or more than one.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * The index counts the editable fields in semantics-tree order, so 0 and 1 are the first and
     * second visible inputs.
     */
    private fun type(text: String, index: Int = 0) =
        compose.onAllNodes(hasSetTextAction())[index].apply { runCatching { performScrollTo() } }.performTextInput(text)

    private fun to(text: String) { click(text); compose.waitForIdle() }

    private fun startInterview() { to("Start interview"); waitFor("visitors of Wholesale Market") }

    @Test fun `start opens a new interview on its first shown page, records its location, and an open one is resumed`() {
        checkIn()
        launch {
            startInterview()
            // A fresh start must be saved as revision 1 in the in_progress state.
            val started = stored()
            assertEquals(1, started.revision)
            assertEquals("in_progress", started.state)
            // Setting a fix after the start checks that a location arriving later is still written
            // into the open interview.
            DeviceHost.fix(41.3562, 19.7927)
            assertTrue(stored { it.locationJson != null }.locationJson!!.contains("41.3562"))
            to("Back")
            // Resume must reopen the same row rather than create a second interview.
            to("Resume interview")
            waitFor("visitors of Wholesale Market")
            assertEquals(started.id, stored().id)
        }
    }

    @Test fun `a start is refused while the quota is used up or the app is outdated`() {
        checkIn()
        runBlocking {
            // The three completed rows for c1 are what make the later start attempt give the quota
            // message.
            repeat(3) { db.interviews().save(InterviewEntity("done$it", "c1", 3, 7, 1, "completed", "{}", 0, "{}", null, "{}", "{}", null, null, 0, 1)) }
        }
        launch {
            to("Start interview")
            waitFor("This visit has all its interviews")
        }
        // Only the Backend's GET /app answer changes here; the second launch waits until
        // AppPolicyStore reports the version as required before clicking.
        backend.policy = JsonObject(backend.policy + ("minVersionCode" to JsonPrimitive(5)))
        launch {
            compose.waitUntil(15_000) { compose.waitForIdle(); AppPolicyStore.state.value.required }
            to("Start interview")
            waitFor("This version is no longer allowed.")
        }
        // Neither refused start may leave an open interview behind.
        assertNull(runBlocking { db.interviews().inProgress("c1") })
    }

    @Test fun `pages edit each question type, save every change in order and ask for a sync`() {
        checkIn()
        launch {
            startInterview()
            to("Yes"); to("Next")
            // 150 is outside the accepted range, so the range message appears and Next stays
            // disabled until the field is cleared.
            type("150"); waitFor("Enter a value from")
            compose.onNodeWithText("Next").assertIsNotEnabled()
            compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
            type("34"); to("Next")
            to("Someone else"); waitFor("Specify the answer.")
            type("my cousin"); to("With family")
            type("3"); to("Next")
            // The expected answers below keep only code 2 for q_bought after these three clicks.
            to("Fruit and vegetables"); to("Nothing yet"); to("Meat or fish"); to("Next")
            to("Choose…"); waitFor("Ground coffee")
            // Typing "roast" narrows the list so that "Hill Roast" can be clicked; the later "Does
            // not buy coffee" choice is what gives 998.
            type("roast"); to("Hill Roast")
            to("Does not buy coffee"); to("Next")
            // The two inputs are combined into the single stored value "09:05".
            type("09", 0); type("05", 1); to("Next")
            waitFor("An estimate is fine.")
            to("Back")
            waitFor("At what time did you arrive")
            // Back leaves the row saved on page 5; the wait ends once that save has landed.
            val row = stored { it.page == 5 }
            // The answers are compared as an exact string, so key order and number formatting must
            // match too.
            assertEquals(
                """{"q_consent":1,"q_age":34,"q_company":2,"q_company_size":3,"q_bought":[2],"q_brand_special":998,"q_arrived":"09:05"}""",
                row.answersJson,
            )
            // Each save asks for the delayed sync.
            assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync-soon").get().isNotEmpty())
        }
    }

    @Test fun `finish on the last shown page completes the interview and counts it`() {
        checkIn()
        launch {
            startInterview()
            val id = stored().id
            to("No"); to("Next")
            waitFor("Observe")
            to("Busy"); to("Finish")
            waitFor("Interview completed.")
            // The shown count of completed interviews must now read 1.
            compose.onNodeWithText("1").assertExists()
            stored(id) { it.state == "completed" && it.endedClockJson != null }
        }
    }

    @Test fun `finish is blocked with its reason while the finish rule blocks`() {
        // The extra "min_interview" rule goes only into the local package; if the replaced text is
        // missing, the rule is absent and the waits below time out.
        checkIn(FIELDWORK.replace("\"proximity_radius\": 300", "\"proximity_radius\": 300, \"min_interview\": \"1h\""))
        launch {
            startInterview()
            to("No"); to("Next")
            to("Busy")
            waitFor("This interview can be finished from")
            waitFor("The interview cannot be finished yet.")
            compose.onNodeWithText("Finish").assertIsNotEnabled()
        }
    }

    @Test fun `abandon with a reason and its text closes the interview`() {
        checkIn()
        launch {
            startInterview()
            val id = stored().id
            to("Abandon")
            to("Other reason")
            // With "Other reason" chosen, the button stays disabled until a text is typed.
            compose.onNodeWithText("Abandon interview").assertIsNotEnabled()
            type("Rain")
            to("Abandon interview")
            waitFor("Interview abandoned.")
            val row = stored(id) { it.state != "in_progress" }
            // "Other reason" is stored as abandon code 9 together with the typed text.
            assertEquals(listOf("abandoned", 9, "Rain"), listOf(row.state, row.abandonCode, row.abandonText))
        }
    }

    private companion object {
        /**
         * The path is relative to the working directory, and these are the same study files the
         * Backend reads by default, so the local package and the server agree.
         */
        val STUDY = File("stubs/backend/data/studies/market_panel")
        val DEFINITION = STUDY.resolve("definition.json").readText()
        val FIELDWORK = STUDY.resolve("fieldwork.json").readText()
    }
}
