/*
 * Drives MainActivity under Robolectric, with native graphics, through the capture half of a
 * check-in. Activating the device and choosing a study lead to a permission gate. The open gate
 * enables the camera, and photos that the test places in the session are then categorized, signed
 * and counted in the draft. start launches a fresh scenario for each test and keeps its view
 * model, so assertions read the same state the screens use and helpers write straight into its
 * session. The helpers build in order: openForm reaches the gate, answerPrompt replies to the
 * system prompt, openCamera grants everything, and shoot adds files as the camera would.
 */
package com.albenia.capi.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.provider.Settings
import androidx.camera.core.ImageCapture
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.albenia.capi.MainActivity
import com.albenia.capi.crypto.PhotoSignature
import com.albenia.capi.ui.camera.CameraFacing
import com.albenia.capi.ui.camera.PhotoShrinker
import com.albenia.capi.ui.camera.SessionPhoto
import java.io.File
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend
import stubs.host.DeviceHost

/** The capture side of a check-in from MainActivity: permissions, the capture gate, the camera and the photo selection. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureJobsTest {
    /**
     * An empty rule creates no activity of its own. It only gives access to the Compose hierarchy
     * of the activity that ActivityScenario launches in start.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Taken from ViewModelProvider on the launched activity, so updates to its _session and reads
     * of its state act on the instance the screens observe.
     */
    private lateinit var vm: AppViewModel
    private val app get() = DeviceHost.app

    /**
     * The backend is started before the launch, so it already runs when the activity comes up.
     */
    @Before fun start() {
        backend = DeviceHost.start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    }

    /**
     * The scenario is closed before the backend it talks to.
     */
    @After fun stop() {
        scenario.close()
        backend.close()
    }

    /**
     * Polls for up to 10 seconds for a node whose text matches exactly, and fails with a timeout
     * otherwise.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first so that nodes below the fold in a scrolling screen can be clicked.
     * onNodeWithText fails if no node, or more than one node, matches.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Activates, starts a check-in of market_panel and stops at the permission gate of the form. */
    private fun openForm() {
        waitFor("Activate this device")
        // onNode needs exactly one match, so the activation code field must be the only text input
        // on this screen.
        compose.onNode(hasSetTextAction()).performTextInput("K7QX-2M4P")
        compose.onNodeWithText("Activate").performClick()
        waitFor("Start check-in")
        compose.onNodeWithText("Start check-in").performClick()
        waitFor("Market visitors panel")
        compose.onNodeWithText("Market visitors panel").performClick()
        waitFor("Grant all")
    }

    /** The user answers the system prompt the app opened, allowing [granted]; returns what it asked for. */
    private fun answerPrompt(vararg granted: String): List<String> {
        // Grants in the shadow application first, so that checks made after the reply see the
        // granted permissions.
        shadowOf(app).grantPermissions(*granted)
        var asked = emptyList<String>()
        scenario.onActivity { activity ->
            val prompt = shadowOf(activity).nextStartedActivityForResult.intent
            asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()
            // Builds one result per asked name. For example, a camera-only request answered with
            // nothing granted gives [CAMERA] with [PERMISSION_DENIED].
            val results = asked.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            // The reply is delivered as an activity result carrying both extras, which is the
            // shape a permission request result takes.
            shadowOf(activity).receiveResult(
                prompt, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.toTypedArray())
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray()),
            )
        }
        // Lets the UI recompose with the new permission state before the caller asserts on it.
        compose.waitForIdle()
        return asked
    }

    /**
     * Grants all three permissions of ALL at the gate, then opens the camera and checks that the
     * view model reports it open.
     */
    private fun openCamera() {
        openForm()
        compose.onNodeWithText("Grant all").performClick()
        answerPrompt(*ALL)
        waitFor("Take photos")
        click("Take photos")
        waitFor("Back camera")
        assertTrue(vm.session.value.isCameraOpen)
    }

    /** A JPEG saved in the session folder and added to the session, as takePhoto does after capturePhoto. */
    private fun shoot(): SessionPhoto {
        // A random id keeps the names of repeated shots apart in the shared folder.
        val id = UUID.randomUUID().toString()
        val file = File(File(app.cacheDir, "camera-session").apply { mkdirs() }, "$id.jpg")
        jpeg(file, 64, 48)
        // The photo has no category, and its clock is read from the view model's clock at the
        // moment of the shot.
        val photo = SessionPhoto(id, file.path, CameraFacing.BACK, System.currentTimeMillis(), clock = vm.clock.read())
        // update applies the change atomically to the current session, so each shot is appended
        // after the ones before it.
        vm._session.update { it.copy(workingPhotos = it.workingPhotos + photo) }
        return photo
    }

    private fun jpeg(file: File, width: Int, height: Int) {
        // Seeded with the width, so files of the same size get the same pixels. OR with 0xff shl
        // 24 makes every pixel opaque.
        val random = Random(width)
        val pixels = IntArray(width * height) { random.nextInt() or (0xff shl 24) }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        // Random noise saved at quality 100 compresses poorly, which leaves room for the shrink
        // test to halve the file.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    @Test fun `the gate asks for each permission, sends a lasting denial to settings and reopens the form`() {
        openForm()
        // One "Not granted" row for each entry of ALL.
        assertEquals(3, compose.onAllNodesWithText("Not granted").fetchSemanticsNodes().size)
        // Exact text matching leaves out "Grant all". Index 2 is the third row, and the assertion
        // that follows confirms it asked only for CAMERA.
        compose.onAllNodesWithText("Grant")[2].performScrollTo().performClick()
        assertEquals(listOf(Manifest.permission.CAMERA), answerPrompt())
        waitFor("Denied for good. Allow the camera in the app's settings.")

        compose.onNodeWithText("Grant all").performClick()
        // Grant all now asks only for the two location permissions, because the camera was denied
        // for good. Both are granted here.
        assertEquals(ALL.take(2), answerPrompt(*ALL.take(2).toTypedArray()))
        assertEquals(2, compose.onAllNodesWithText("Granted").fetchSemanticsNodes().size)

        click("Open settings")
        // Open settings starts the system's app details screen. Granting there is simulated by
        // DeviceHost.grantPermissions.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        DeviceHost.grantPermissions()
        // Moving to STARTED and back to RESUMED pauses and resumes the activity, which makes the
        // gate read the permissions again.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Take photos")
        assertTrue(vm.gateState.value.isOpen)
    }

    @Test fun `the camera switches, refuses a failed or 31st shot and asks before leaving with photos`() {
        openCamera()
        // ⇄ switches the camera facing, and the label changes from back to front.
        compose.onNodeWithText("⇄").performClick()
        waitFor("Front camera")

        // An ImageCapture bound to no camera cannot take a picture, so the failure message shows
        // and the session stays empty.
        vm.takePhoto(ImageCapture.Builder().build())
        waitFor("The photo could not be saved.")
        assertTrue(vm.session.value.workingPhotos.isEmpty())

        // Thirty shots fill the limit, so the next takePhoto is refused with the limit message.
        val photos = List(30) { shoot() }
        vm.takePhoto(ImageCapture.Builder().build())
        waitFor("At most 30 photos can be taken.")
        // Closing the camera with photos asks first. Keep photos returns to the form with all 30
        // still in the session.
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("Keep photos").performClick()
        waitFor("Take photos")
        assertEquals(30, vm.session.value.workingPhotos.size)

        // Reopening the camera with photos offers to continue with them, and discarding empties
        // the session and deletes every file.
        click("Take photos")
        waitFor("Continue with 30 photos")
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("Discard photos").performClick()
        waitFor("Take photos")
        assertTrue(vm.session.value.workingPhotos.isEmpty())
        assertTrue(photos.none { File(it.filePath).exists() })
    }

    @Test fun `the gate closing closes the open camera with its message and shows what is missing`() {
        openCamera()
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Turning location off in the shadow LocationManager closes the gate while the camera is
        // open.
        location.setLocationEnabled(false)
        waitFor("The camera was closed: permissions, location or a validated internet connection went missing.")
        waitFor("Turn on location")
        assertFalse(vm.session.value.isCameraOpen)
        compose.onNodeWithText("Open camera").assertIsNotEnabled()

        location.setLocationEnabled(true)
        // Waits until the gate has reopened, because the button is only enabled after that
        // recomposition.
        compose.waitForIdle()
        compose.onNodeWithText("Open camera").assertIsEnabled().performClick()
        assertTrue(vm.session.value.isCameraOpen)
    }

    @Test fun `the selection is checked against the categories, then signed and counted by the form`() {
        openCamera()
        // The first shot stays and gets a category. The second is deleted later in the test.
        val (kept, deleted) = List(2) { shoot() }
        compose.onNodeWithText("Continue with 2 photos").performClick()
        waitFor("Choose photos")
        waitFor("Select at least one photo.")
        compose.onNodeWithText("Confirm").assertIsNotEnabled()
        // The system back does not leave while the selection is busy.
        vm._session.update { it.copy(isBusy = true) }
        compose.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertFalse(it.isFinishing) }
        vm._session.update { it.copy(isBusy = false) }
        compose.onNodeWithText("Choose photos").assertExists()

        // Thumbnails are clickable and carry no text, which sets them apart from the buttons.
        val noText = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        // The thumbnails are decoded from the files.
        compose.waitUntil { compose.onAllNodesWithText("…").fetchSemanticsNodes().isEmpty() }
        // Opens the preview of the first thumbnail, then waits until it no longer reports that the
        // photo cannot be read.
        compose.onAllNodes(hasClickAction() and noText).onFirst().performClick()
        compose.waitUntil { compose.onAllNodesWithText("Photo cannot be read").fetchSemanticsNodes().isEmpty() }
        // Select marks the previewed photo, and the label turns to Unselect.
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("Unselect").assertExists()
        compose.onNodeWithText("Close").performClick()
        waitFor("1 photo has no category")

        // Picking Row of stalls for the selected photo leaves Front of the market short. Picking
        // Front of the market then moves the photo there.
        click("Row of stalls")
        waitFor("Front of the market: too few photos")
        click("Front of the market")
        compose.waitForIdle()
        // The second Delete button belongs to the second shot. The check on workingPhotos confirms
        // that only the kept shot remains.
        compose.onAllNodesWithText("Delete")[1].performScrollTo().performClick()
        compose.waitUntil { !File(deleted.filePath).exists() }
        assertEquals(listOf(kept.id), vm.session.value.workingPhotos.map { it.id })

        // Confirm is enabled once the selected photo has a category, and the form then counts one
        // front photo.
        compose.onNodeWithText("Confirm").assertIsEnabled().performClick()
        waitFor("• Front of the market: 1")
        val photo = vm.draft.value!!.photos.single()
        assertEquals("market_front", photo.category)
        // The draft's hash is computed from the kept file's bytes. The signed payload is built
        // from that hash and the capture time, and the local signer verifies its signature.
        assertEquals(PhotoSignature.sha256(File(kept.filePath)), photo.signed.sha256)
        assertEquals(PhotoSignature.payload(photo.signed.sha256, kept.captureMillis), photo.signed.signedPayload)
        assertTrue(vm.signer.verifyLocally(photo.signed.signedPayload, photo.signed.signature))
    }

    @Test fun `a photo over the size limit is shrunk to fit, one that cannot be read is refused`() {
        val file = File(app.cacheDir, "big.jpg").also { jpeg(it, 800, 600) }
        // Half the file's size, so the shrink has to reduce it to fit.
        val limit = file.length() / 2
        assertTrue(PhotoShrinker.fit(file, limit))
        assertTrue(file.length() <= limit)

        // 4096 random bytes that no decoder reads as an image. fit returns false and leaves the
        // file at its full length.
        val broken = File(app.cacheDir, "broken.jpg").apply { writeBytes(Random(1).nextBytes(4096)) }
        assertFalse(PhotoShrinker.fit(broken, 1024))
        assertEquals(4096L, broken.length())
    }

    private companion object {
        /**
         * The order matters: the first two entries are the location permissions and the third is
         * the camera, which matches row index 2 and take(2) in the gate test.
         */
        val ALL = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
    }
}
