package com.albenia.capi.integrity

import android.provider.Settings
import androidx.work.WorkInfo
import com.albenia.capi.capture.LocationFix
import com.albenia.capi.sync.SyncEngine
import com.albenia.capi.sync.SyncFixture
import com.albenia.capi.sync.SyncOutcome
import com.albenia.capi.time.TrustedClock
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class IntegrityRecorderTest {
    private val fixture = SyncFixture()
    private val app = fixture.app

    @After
    fun close() = fixture.close()

    @Test
    fun `records a clock change and automatic time off once each, a mock fix once per key, and uploads them`() = runBlocking {
        // Activation anchors the trusted clock on the backend's Date header.
        fixture.activate()
        // No validated network here, so the requested sync stays queued and the run below is the only one.
        fixture.startWorkManager(validated = false)
        val recorder = IntegrityRecorder(app, TrustedClock(app))
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        recorder.check("c1", null, null)

        // Ten minutes pass on the elapsed clock while the wall clock stays: it was set back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        repeat(2) { recorder.check("c1", null, null) }
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        repeat(2) { recorder.check("c1", null, null) }
        // A fix with no key is recorded too.
        recorder.mockLocation(null, "c1", null, LocationFix(41.33, 19.82, 12f, isMock = true))
        repeat(2) { recorder.mockLocation("checkin:c1", "c1", null, LocationFix(41.33, 19.82, 12f, isMock = true)) }

        val recorded = listOf(IntegrityRecorder.TYPE_CLOCK_CHANGED, IntegrityRecorder.TYPE_AUTO_TIME_OFF) +
            List(2) { IntegrityRecorder.TYPE_MOCK_LOCATION }
        assertEquals(recorded, fixture.db.events().pending(10).map { it.type })
        assertEquals(WorkInfo.State.ENQUEUED, fixture.awaitWork("sync-now") { true }.state)

        assertEquals(SyncOutcome.DONE, SyncEngine.get(app).run())
        assertEquals(recorded, fixture.backend.events.values.map { it.getValue("type").jsonPrimitive.content })
        assertEquals(emptyList<Any>(), fixture.db.events().pending(10))
    }
}
