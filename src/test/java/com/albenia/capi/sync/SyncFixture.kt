/*
 * Builds the world for each sync test: the Robolectric application, a Backend on the port of
 * BuildConfig.BACKEND_URL, and the app's own TrustedClock, DeviceRegistration, SurveyApi and
 * database. Construction installs AndroidKeyStore and resets DeviceHost before the database is
 * opened. Tests then call activate, which registers the device and gives the API its token, and
 * seed check-ins, interviews, photos and events straight into the database. They may also start
 * WorkManager and poll a unique work. close shuts the Backend down.
 */
package com.albenia.capi.sync

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.albenia.capi.BuildConfig
import com.albenia.capi.crypto.PhotoSignature
import com.albenia.capi.crypto.PhotoSigner
import com.albenia.capi.data.Activation
import com.albenia.capi.data.ActivationOutcome
import com.albenia.capi.data.DeviceRegistration
import com.albenia.capi.data.local.AppDatabase
import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.data.local.CheckInPhotoEntity
import com.albenia.capi.data.local.IntegrityEventEntity
import com.albenia.capi.data.local.InterviewEntity
import com.albenia.capi.data.remote.ApiClient
import com.albenia.capi.data.remote.ApiResult
import com.albenia.capi.data.remote.CheckInRequest
import com.albenia.capi.data.remote.SurveyApi
import com.albenia.capi.data.remote.apiJson
import com.albenia.capi.time.ClockReading
import com.albenia.capi.time.TrustedClock
import java.io.Closeable
import java.io.File
import java.net.URI
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.Backend
import stubs.host.DeviceHost
import stubs.keystore.AndroidKeyStore

/**
 * The backend stand-in on the port of BuildConfig.BACKEND_URL (tests run with
 * -Dbackend.url=http://127.0.0.1:18080) and the app's own database, registration and clock.
 */
internal class SyncFixture : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The port is taken from the same URL the ApiClient uses, so the app's requests reach this
     * Backend.
     */
    val backend = Backend(port = URI(BuildConfig.BACKEND_URL).port)
    private val clock = TrustedClock(app)
    private val registration = DeviceRegistration(app)
    /**
     * The token is passed as a lambda rather than a value, so the registration saved by a later
     * activate can be read through it.
     */
    private val api = SurveyApi(ApiClient(BuildConfig.BACKEND_URL, clock) { registration.token() })
    val db: AppDatabase

    /**
     * The keystore and DeviceHost are set up before AppDatabase.get, so the database is obtained
     * after the process-wide instances are reset.
     */
    init {
        AndroidKeyStore.install()
        // The process-wide instances may still hold an earlier test's application.
        DeviceHost.newProcess()
        db = AppDatabase.get(app)
    }

    override fun close() = backend.close()

    /** Activates this device with a code of the stand-in; returns its device id. */
    suspend fun activate(): Long =
        (Activation(app, api, registration, PhotoSigner()).activate("K7QX-2M4P") as ActivationOutcome.Activated)
            .registration.deviceId

    /**
     * A fresh clock reading serialised as JSON, for entity columns that keep times as text.
     */
    private fun clockJson() = apiJson.encodeToString(ClockReading.serializer(), clock.read())

    /** A check-in of market_panel, confirmed by the backend when [confirm], then ended here. */
    suspend fun endedCheckIn(id: String, confirm: Boolean = true) {
        // The location has isMock false, and one photo is planned.
        val request = CheckInRequest(
            id, "market_panel", 3, 7, JsonObject(emptyMap()), clock.read(),
            buildJsonObject { put("latitude", 41.33); put("longitude", 19.82); put("isMock", false) },
            flags = emptyList(), photosPlanned = 1,
        )
        // Only a confirmed check-in is known to the backend; without that, uploading its end is
        // refused.
        if (confirm) assertTrue(api.createCheckIn(request) is ApiResult.Ok)
        val json = apiJson.encodeToString(CheckInRequest.serializer(), request)
        // The serialised request is stored with the row, and the check-in is then ended locally
        // with reason "manual".
        db.checkIns().insert(CheckInEntity(id, "market_panel", 3, 7, "Central Market", "", json, 1L, null, null, false))
        db.checkIns().end(id, clockJson(), "manual")
    }

    /**
     * uploadedRevision is 0, so any revision from 1 up is still to be sent.
     */
    suspend fun interview(id: String, checkInId: String, revision: Int) = db.interviews().save(
        InterviewEntity(
            id, checkInId, 3, 7, revision, "COMPLETED", clockJson(), 1L, clockJson(), null,
            """{"brand":2}""", "{}", null, null, 3, uploadedRevision = 0,
        ),
    )

    /**
     * An auto_time_off event tied to check-in c1.
     */
    suspend fun event(id: String) =
        db.events().insert(IntegrityEventEntity(id, "auto_time_off", "c1", null, """{"deviceMillis":1}""", "{}", false))

    /** A photo of [checkInId], signed as the app signs it; returns its file. */
    suspend fun photo(id: String, checkInId: String): File {
        // The file holds 2048 fixed bytes, so its hash is the same on every run.
        val file = File(app.filesDir, "$id.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The signer is built as the app builds it, and the hash, payload and signature are kept
        // on the photo row.
        val signed = PhotoSignature.sign(file, 1L, PhotoSigner())
        db.checkIns().insertPhotos(listOf(CheckInPhotoEntity(
            id, checkInId, "market_front", file.absolutePath, signed.sha256, signed.signedPayload, signed.signature,
            "Software", clockJson(), false,
        )))
        return file
    }

    /** Starts WorkManager as the manifest's startup provider does; work needing a network runs only when [validated]. */
    fun startWorkManager(validated: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only a validated network gets the INTERNET and VALIDATED capabilities; otherwise work
        // that needs a network stays enqueued.
        if (validated) {
            shadowOf(connectivity).setNetworkCapabilities(
                connectivity.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also {
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                },
            )
        }
        // Runs the androidx.startup initializers the manifest's provider would run.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.albenia.capi.androidx-startup")
        // androidx.startup runs an initializer once per process, so later tests initialise by hand.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    /** The unique work [name] once [done] holds for it. */
    fun awaitWork(name: String, done: (WorkInfo) -> Boolean): WorkInfo {
        val work = WorkManager.getInstance(app)
        // Polls up to 400 times with 25 ms pauses, about 10 s plus looper time. Idling the main
        // looper lets WorkManager's main-thread work proceed.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // singleOrNull gives null when there are none or several infos, so polling goes on
            // until exactly one exists and done holds.
            work.getWorkInfosForUniqueWork(name).get().singleOrNull()?.takeIf(done)?.let { return it }
            Thread.sleep(25)
        }
        // On timeout the failure message shows the infos as they stand.
        error("work $name: ${work.getWorkInfosForUniqueWork(name).get()}")
    }
}
