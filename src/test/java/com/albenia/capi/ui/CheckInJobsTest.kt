/*
 * Runs the check-in flow end to end through MainActivity against a local Backend: loading the
 * study list, filling and validating the form, sending it, and the running check-in up to the
 * moment its end reaches the server. Before each test the device is activated directly in code and
 * all permissions are granted, and each test launches the activity itself. serve replaces the
 * backend with one that reads temporary study folders, built from the market_panel files by plain
 * string edits. Assertions read the view model, the Room database and the check-ins and photos
 * recorded by Backend. running seeds an already confirmed check-in, so that a later launch opens
 * on it.
 */
package com.albenia.capi.ui

import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.albenia.capi.BuildConfig
import com.albenia.capi.MainActivity
import com.albenia.capi.crypto.PhotoSigner
import com.albenia.capi.data.Activation
import com.albenia.capi.data.DeviceRegistration
import com.albenia.capi.data.local.AppDatabase
import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.data.local.InterviewEntity
import com.albenia.capi.data.local.StudyPackageEntity
import com.albenia.capi.data.remote.ApiClient
import com.albenia.capi.data.remote.CheckInRequest
import com.albenia.capi.data.remote.SurveyApi
import com.albenia.capi.data.remote.apiJson
import com.albenia.capi.time.ClockReading
import com.albenia.capi.time.TrustedClock
import com.albenia.capi.ui.camera.CameraFacing
import com.albenia.capi.ui.camera.CameraSessionState
import com.albenia.capi.ui.camera.SessionPhoto
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

/** Issue 7 through MainActivity and the backend stand-in: study list, form, submission, running check-in. */
@RunWith(RobolectricTestRunner::class)
class CheckInJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app get() = DeviceHost.app
    /**
     * Fetched from AppDatabase.get on each use rather than held in a field.
     */
    private val db get() = AppDatabase.get(app)
    private val vm: AppViewModel
        get() {
            var model: AppViewModel? = null
            scenario.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            return model!!
        }
    /**
     * A relative path, resolved against the working directory of the test run. Both files are read
     * once for each test instance.
     */
    private val studyDir = File("stubs/backend/data/studies/market_panel")
    private val definition = File(studyDir, "definition.json").readText()
    private val fieldwork = File(studyDir, "fieldwork.json").readText()

    /**
     * Activating before any launch lets the activity open on home, and granted permissions keep
     * the capture gate open.
     */
    @Before fun start() {
        backend = DeviceHost.start()
        register()
        DeviceHost.grantPermissions()
    }

    @After fun stop() {
        // Tests launch the scenario themselves, so a test that fails before its launch leaves the
        // field unset.
        if (::scenario.isInitialized) scenario.close()
        backend.close()
    }

    /**
     * Activates through Activation with the app's backend URL, a TrustedClock and the
     * registration's token. This is the same activation the activation screen runs, done here
     * without the UI.
     */
    private fun register() = runBlocking {
        val registration = DeviceRegistration(app)
        val api = SurveyApi(ApiClient(BuildConfig.BACKEND_URL, TrustedClock(app)) { registration.token() })
        Activation(app, api, registration, PhotoSigner()).activate("K7QX-2M4P")
    }

    /**
     * Each poll waits for idle first, so recompositions and main-looper work have settled before
     * check runs.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the last match when a text appears more than once. performScrollTo fails on a node
     * with no scrolling ancestor, so that failure is ignored and the click goes ahead.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()

    private fun launch(expected: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(expected)
    }

    /** Serves [studies] (folder, definition, fieldwork) from a data folder of their own, on the app's port; the device is activated there. */
    private fun serve(vararg studies: Triple<String, String, String>, version: Int = 3, draft: Boolean = false) {
        // The running backend is closed first to free the port that the new one takes.
        backend.close()
        val data = Files.createTempDirectory("backend").toFile()
        // server.json keeps its other settings, and its studies entry is replaced by one entry per
        // served study with the given version and isDraft. Calling serve with no studies serves an
        // empty list.
        val config = Json.parseToJsonElement(File("stubs/backend/data/server.json").readText()).jsonObject
        val list = studies.map { (id, def, fw) ->
            File(data, "studies/$id").mkdirs()
            File(data, "studies/$id/definition.json").writeText(def)
            File(data, "studies/$id/fieldwork.json").writeText(fw)
            buildJsonObject { put("study", id); put("version", version); put("isDraft", draft) }
        }
        File(data, "server.json").writeText(JsonObject(config + ("studies" to JsonArray(list))).toString())
        // Listens on the port of BuildConfig.BACKEND_URL, so the app reaches it unchanged. The new
        // backend holds no registration, so the device is activated again.
        backend = Backend(URI(BuildConfig.BACKEND_URL).port, data)
        register()
    }

    /**
     * Inserts added after each occurrence of anchor. If the anchor is missing, replace returns the
     * text unchanged and the edit is silently lost.
     */
    private fun String.after(anchor: String, added: String) = replace(anchor, anchor + added)

    private fun openForm() {
        launch("Start check-in")
        click("Start check-in")
        waitFor("Market visitors panel")
        click("Market visitors panel")
        waitFor("Send check-in")
    }

    /** Old Bazaar, the manager's name, one signed front photo (as confirmSelection signs it) and a fix at the market. */
    private fun fillForm() {
        click("Choose…")
        compose.onNodeWithText("Search").performTextInput("bazaar")
        click("Old Bazaar")
        // The first text input is the manager's name field.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Ana")
        val file = File(app.cacheDir, "camera-session/p1.jpg").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val model = vm
        // Sets the session directly to one photo that already has a category and is selected.
        // confirmSelection then signs it into the draft as the selection screen would.
        model._session.value = CameraSessionState(
            workingPhotos = listOf(SessionPhoto("p1", file.path, CameraFacing.BACK, System.currentTimeMillis(), "market_front", model.clock.read())),
            selectedPhotoIds = setOf("p1"),
        )
        model.confirmSelection()
        waitFor("Front of the market: 1")
        // This fix makes the form report the location as fixed and enables Send check-in.
        DeviceHost.fix(41.3321, 19.8236)
        waitFor("Location fixed")
        compose.onNodeWithText("Send check-in").assertIsEnabled()
    }

    @Test fun `the study list loads, fails with retry, and refuses unusable packages`() {
        // An empty study list gives the no-studies message. Back then returns home before the
        // backend is replaced.
        serve()
        launch("Start check-in")
        click("Start check-in")
        waitFor("No studies are assigned to you.")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        serve(
            Triple("market_panel", definition, fieldwork),
            Triple("too_new", definition.replace("\"format\": 2", "\"format\": 3").replace("Market visitors", "Too new"), fieldwork),
            Triple("no_revision", definition.replace("Market visitors", "No revision"), fieldwork.replace("\"revision\": 7,", "")),
            Triple("broken", definition.replace("\"table\": \"markets\"", "\"table\": \"stalls\"").replace("Market visitors", "Broken"), fieldwork),
            draft = true,
        )
        // A 503 surfaces as no connection. Clearing failWith lets Retry load the list.
        backend.failWith = 503
        click("Start check-in")
        waitFor("No connection to the server.")
        backend.failWith = null
        click("Retry")
        waitFor("Too new panel")
        // draft = true marks all four served studies, so four Draft badges show.
        assertEquals(4, compose.onAllNodesWithText("Draft").fetchSemanticsNodes().size)
        // Each unusable package is refused with its own message, and Retry returns to the list for
        // the next one.
        for ((title, refusal) in listOf(
            "Too new panel" to "This app version is too old.",
            "No revision panel" to "The study package could not be used.",
            "Broken panel" to "The study package could not be used.",
        )) {
            click(title)
            waitFor(refusal)
            click("Retry")
            waitFor(title)
        }
        click("Market visitors panel")
        waitFor("Send check-in")
        // Choosing the usable study stores its package under version 3, the default of serve, and
        // revision 7 from fieldwork.json.
        assertTrue(runBlocking { db.studyPackages().get("market_panel", 3, 7) } != null)
    }

    @Test fun `the form shows its fields, picks, location and what blocks sending, and asks before leaving`() {
        // The manager's name is off by a parameter; a kind of visit asks to specify; check-ins are closed by a rule.
        serve(
            Triple(
                "market_panel",
                definition
                    .after("\"label\": \"Name of the market manager\"", ", \"enabledIf\": \"param.enforce_market_hours\"")
                    .after("\"required\": false }", ", { \"code\": \"visit\", \"type\": \"single\", \"label\": \"Kind of visit\", " +
                        "\"options\": [{ \"code\": 1, \"label\": \"Regular\" }, { \"code\": 2, \"label\": \"Other\", \"specify\": true }] }")
                    .after("\"rules\": [", " { \"id\": \"closed\", \"type\": \"window\", \"action\": \"checkIn\", \"from\": \"fieldwork.end\", \"message\": \"Check-ins are closed\" },"),
                fieldwork.after("\"proximity_radius\": 300", ", \"enforce_market_hours\": false"),
            ),
        )
        openForm()
        // Before any fix or answer, the blockers list the pending location, the missing market and
        // the missing front photo.
        waitFor("• Reading the location…")
        waitFor("• Market: an answer is missing.")
        waitFor("• Front of the market: at least 1 photos are needed.")
        // The name field is enabled only by param.enforce_market_hours, which this fieldwork sets
        // to false, so it is not shown at all.
        assertEquals(0, compose.onAllNodesWithText("Name of the market manager", substring = true).fetchSemanticsNodes().size)
        compose.onNodeWithText("Send check-in").assertIsNotEnabled()
        DeviceHost.fix(41.3105, 19.8254)
        // The first Choose… is the market picker.
        compose.onAllNodesWithText("Choose…").onFirst().performClick()
        // Sorted by distance under group headers: Hill Street Market is where the fix is.
        waitFor("South")
        // Matches nodes whose texts include a distance such as "120 m". The first of them is the
        // nearest entry, and its texts are its name followed by its distance.
        val nearest = compose.onAllNodes(SemanticsMatcher("a distance") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d+ m")) }
        }).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
        assertEquals(listOf("Hill Street Market", "0 m"), nearest)
        compose.onNodeWithText("Search").performTextInput("bazaar")
        click("Old Bazaar")
        // Picking a market away from the fix shows a further question and a warning with its
        // distance against the 300 m radius.
        waitFor("Which entrance are you at?")
        waitFor("m from the chosen place; at most 300 m is allowed.")
        // The last Choose… is the new Kind of visit field. Other needs specify text, and the last
        // text input takes it.
        click("Choose…")
        click("Other")
        waitFor("• Kind of visit: the specify text is missing.")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Trader")
        // The added window rule, which applies from fieldwork.end, now blocks sending with its
        // message.
        waitFor("• Check-ins are closed")
        // A new fix needs the last one to be older than the platform's reuse age.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        click("Refresh location")
        // A mock fix is flagged, and its distance warning is no longer shown.
        DeviceHost.fix(41.3321, 19.8236, mock = true)
        waitFor("The location comes from a mock provider.")
        assertEquals(0, compose.onAllNodesWithText("from the chosen place", substring = true).fetchSemanticsNodes().size)
        // With location off, the gate closes and its message shows among the blockers.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        waitFor("Permissions, location and internet are all needed.")
        compose.onNodeWithText("Send check-in").assertIsNotEnabled()
        // A draft being sent is not left by the system back.
        vm._draft.value = vm.draft.value!!.copy(sending = true)
        compose.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertFalse(it.isFinishing) }
        vm._draft.value = vm.draft.value!!.copy(sending = false)
        compose.waitForIdle()
        // With sending cleared, back asks first, and Leave clears the draft and returns to the
        // study list.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Leave the check-in?")
        click("Leave")
        waitFor("Choose a study")
        assertNull(vm.draft.value)
    }

    @Test fun `a sent check-in is committed with the server's time, its photos moved and uploaded`() {
        openForm()
        fillForm()
        val id = vm.draft.value!!.id
        click("Send check-in")
        // The running check-in screen shows its end time once the server has confirmed the
        // check-in.
        waitFor("Ends at")
        val sent = backend.checkIns.getValue(id)
        // Only answered and enabled fields are sent. The picked market is stored as code 2, and
        // the name field is sent as contact_name.
        assertEquals("""{"market":2,"contact_name":"Ana"}""", sent.request["fields"].toString())
        val row = runBlocking { db.checkIns().runningNow() }!!
        assertEquals(id, row.id)
        // The stored confirmation time is the server's confirmedAt, not the device clock.
        assertEquals(sent.confirmedAt, row.confirmedAtMillis)
        assertTrue(row.summary, "Name of the market manager: Ana" in row.summary)
        assertNull(vm.draft.value)
        // Moved under the check-in's folder and queued: sync uploads it and then deletes the file.
        assertTrue(File(app.filesDir, "checkins/$id").isDirectory)
        assertEquals(1, runBlocking { db.checkIns().photoCount(id) })
        // Waits until the upload for this check-in arrives at the backend with the front category.
        until { backend.photos.any { it.checkInId == id && it.category == "market_front" } }
    }

    @Test fun `no answer keeps the id, a refusal renews it, and a changed study leaves the form`() {
        openForm()
        fillForm()
        val first = vm.draft.value!!.id
        // A 503 gives no answer, so the same id is kept for the retry.
        backend.failWith = 503
        click("Send check-in")
        waitFor("No connection to the server.")
        assertEquals(first, vm.draft.value!!.id)
        // A 422 refusal gives the draft a new id, and it can still be sent.
        backend.failWith = 422
        click("Send check-in")
        waitFor("The server refused the check-in.")
        assertNotEquals(first, vm.draft.value!!.id)
        compose.onNodeWithText("Send check-in").assertIsEnabled()
        // Serving the study as version 4 means the draft's package no longer matches. Sending then
        // clears the draft and returns to the study list without storing anything on the backend.
        serve(Triple("market_panel", definition, fieldwork), version = 4)
        click("Send check-in")
        waitFor("The study has changed. Start the check-in again.")
        waitFor("Choose a study")
        assertNull(vm.draft.value)
        assertTrue(backend.checkIns.isEmpty())
    }

    /** A confirmed check-in at Wholesale Market (open day and night) from its pinned package, known to the server. */
    private fun running(startedAt: Instant, vararg interviews: String) = runBlocking {
        // Pins package version 3, revision 7, which the activity reopens the check-in from.
        db.studyPackages().save(StudyPackageEntity("market_panel", 3, 7, "Market panel", false, definition, fieldwork, 0L))
        // The device and trusted times of the reading are both set to startedAt, so the check-in
        // counts as started then.
        val clock = TrustedClock(app).read().copy(deviceMillis = startedAt.toEpochMilli(), trustedMillis = startedAt.toEpochMilli())
        val request = CheckInRequest(
            "c1", "market_panel", 3, 7, JsonObject(mapOf("market" to JsonPrimitive(4))), clock, JsonObject(emptyMap()), null, emptyList(), 0,
        )
        val json = apiJson.encodeToString(CheckInRequest.serializer(), request)
        // Stored locally as confirmed at startedAt. The backend is given the same request, so it
        // accepts the later end of c1.
        db.checkIns().insert(CheckInEntity("c1", "market_panel", 3, 7, "Market panel", "", json, startedAt.toEpochMilli(), null, null, false))
        backend.checkIns["c1"] = Backend.CheckIn(1, Json.parseToJsonElement(json).jsonObject, startedAt.toEpochMilli())
        val clockJson = apiJson.encodeToString(ClockReading.serializer(), clock)
        // One interview per given state, with ids i0, i1 and so on, all under c1.
        interviews.forEachIndexed { i, state ->
            db.interviews().save(InterviewEntity("i$i", "c1", 3, 7, 1, state, clockJson, 0L, null, null, "{}", "{}", null, null, 0, 1))
        }
    }

    /**
     * The end's own sync request is dropped while an earlier sync still runs (unique work kept), so the operator
     * sends what home shows pending once that sync is over (home's Sync now, which a sync starting meanwhile ignores).
     */
    private fun sent(reason: String) {
        // Waits for home, presses Sync now through the view model, then waits until the backend
        // records the end of c1 with the expected reason.
        waitFor("Sync now")
        vm.syncNow()
        until { backend.checkIns.getValue("c1").end?.get("reason") == JsonPrimitive(reason) }
    }

    private fun closeOpenInterview() = runBlocking {
        // Fails with !! if c1 has no open interview. The saved copy is completed and carries the
        // revision raised by one.
        val open = db.interviews().inProgress("c1")!!
        db.interviews().save(open.copy(revision = open.revision + 1, state = "completed"))
    }

    @Test fun `the running check-in reopens from its pinned package, runs interviews and ends after confirmation`() {
        // A visit starting now ends at 21:00 at the latest, so a test run close to 21:00 starts it just after.
        val local = Instant.now().atZone(ZoneId.of("Europe/Tirane"))
        // Between 20:30 and 21:00 local time the start moves to 21:00:01. Two completed interviews
        // are seeded.
        running((if (local.hour == 20 && local.minute >= 30) local.withHour(21).withMinute(0).withSecond(1) else local).toInstant(), "completed", "completed")
        launch("Ends at")
        waitFor("Confirmed at")
        // The count shows the two seeded interviews.
        compose.onNodeWithText("2").assertExists()
        click("Start interview")
        waitFor("We are asking visitors of Wholesale Market")
        // Back leaves the new interview open, so home offers to resume it and End check-in stays
        // disabled.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Resume interview")
        waitFor("Close the open interview first.")
        compose.onNodeWithText("End check-in").assertIsNotEnabled()
        closeOpenInterview()
        waitFor("Start interview")
        // Closing that interview raises the count to three.
        compose.onNodeWithText("3").assertExists()
        // The first End check-in shows a summary to confirm. The second ends the check-in, so no
        // running check-in remains and the end is sent as manual.
        click("End check-in")
        waitFor("3 interviews completed.")
        click("End check-in")
        waitFor("Start check-in")
        assertNull(runBlocking { db.checkIns().runningNow() })
        sent("manual")
    }

    @Test fun `a check-in past its end ends by itself once no interview is open`() {
        // Started seven hours ago with one interview still open, so the screen shows Ending… and
        // waits.
        running(Instant.now().minus(Duration.ofHours(7)), "in_progress")
        launch("Resume interview")
        waitFor("Ending…")
        click("Resume interview")
        waitFor("We are asking visitors of Wholesale Market")
        // Abandoning the open interview through the view model lets the check-in end by itself,
        // and its end is sent as auto.
        vm.abandonInterview(2, null)
        waitFor("The check-in ended at")
        waitFor("Start check-in")
        sent("auto")
    }
}
