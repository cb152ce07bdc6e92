/*
 * Runs SyncEngine.run against the test Backend and the app database prepared by SyncFixture. Each
 * check looks at the outcome and at the backend calls made during that run. The tests cover upload
 * order and the closing device status report, revocation, and quarantine of a refused end and a
 * missing photo. They also cover halving an oversized interview batch, events left pending when
 * replies lack results, the not-ready case without a token, and a server error that stops the run
 * with items still queued.
 */
package com.albenia.capi.sync

import com.albenia.capi.data.local.QueueCounts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val fixture = SyncFixture()
    private val backend = fixture.backend
    private val db = fixture.db
    /**
     * A getter, so SyncEngine.get is called on every use rather than cached in a field.
     */
    private val engine get() = SyncEngine.get(fixture.app)

    @After
    fun close() = fixture.close()

    /**
     * Counting the calls first means only this run's calls are returned, not those from activation
     * or from creating check-ins.
     */
    private fun runSync(): Pair<SyncOutcome, List<String>> {
        val before = backend.calls.size
        val outcome = runBlocking { engine.run() }
        return outcome to backend.calls.drop(before)
    }

    @Test
    fun `uploads ends, interviews, photos and events in order, then reports the device`() = runBlocking {
        val deviceId = fixture.activate()
        fixture.endedCheckIn("c1")
        // i1 is saved at revision 2, and the backend must end up holding revision 2.
        fixture.interview("i1", "c1", revision = 2)
        fixture.interview("i2", "c1", revision = 1)
        val file = fixture.photo("p1", "c1")
        fixture.event("e1")

        val (outcome, calls) = runSync()
        assertEquals(SyncOutcome.DONE, outcome)
        // Both interviews go in one POST, and the device status report comes after every queue has
        // been sent.
        assertEquals(
            listOf("POST /checkins/c1/end", "POST /interviews", "POST /photos", "POST /events", "POST /device/status"),
            calls,
        )
        assertNotNull(backend.checkIns.getValue("c1").end)
        assertEquals(2, backend.interviews.getValue("i1").getValue("revision").jsonPrimitive.int)
        assertEquals(setOf("i1", "i2"), backend.interviews.keys)
        assertEquals(listOf("c1"), backend.photos.map { it.checkInId })
        assertEquals(setOf("e1"), backend.events.keys)
        // The local photo file is deleted once its upload succeeds.
        assertFalse("an uploaded photo's file is removed", file.exists())
        assertEquals(QueueCounts(0, 0, 0, 0), db.queue().pending().first())
        val status = backend.devices.getValue(deviceId).status!!
        assertEquals(0, status.getValue("pending").jsonObject.getValue("interviews").jsonPrimitive.int)
        assertFalse(SyncState.info.value.revoked)

        // After revocation a run only sends the device status, and the reply marks SyncState as
        // revoked.
        backend.revoke(deviceId)
        assertEquals(SyncOutcome.DONE to listOf("POST /device/status"), runSync())
        assertTrue(SyncState.info.value.revoked)
    }

    @Test
    fun `a refused item and a vanished photo are quarantined while the rest goes`() = runBlocking {
        fixture.activate()
        fixture.endedCheckIn("c1")
        // The backend never saw c2, so it refuses c2's end with 422 unknown_checkin.
        fixture.endedCheckIn("c2", confirm = false)
        // Deleting the file leaves a photo row whose file is gone, so that photo cannot be
        // uploaded.
        fixture.photo("p1", "c1").delete()
        fixture.event("e1")

        assertEquals(SyncOutcome.DONE, runSync().first)
        assertNotNull(backend.checkIns.getValue("c1").end)
        assertEquals(setOf("e1"), backend.events.keys)
        assertEquals(QueueCounts(0, 0, 0, 0), db.queue().pending().first())
        // QueueCounts are in upload order: ends, interviews, photos, events. The refused end and
        // the missing photo are quarantined, and the other items are sent.
        assertEquals(QueueCounts(1, 0, 1, 0), db.queue().quarantined().first())
        val state = SyncState.info.value
        // The last error recorded is the refused end, not the missing photo.
        assertEquals(listOf(SyncEngine.ENDPOINT_END, 422, "unknown_checkin"), listOf(state.lastErrorEndpoint, state.lastErrorStatus, state.lastErrorCode))
    }

    @Test
    fun `an interview batch too large as a whole goes again in halves, and a reply short of results leaves its events pending`() = runBlocking {
        fixture.activate()
        fixture.endedCheckIn("c1")
        fixture.interview("i1", "c1", revision = 1)
        fixture.interview("i2", "c1", revision = 1)
        // One interview revision fits, two do not.
        backend.maxBodyBytes = 700

        // Both interviews arrive and none is quarantined, so the batch too large as a whole was
        // sent again in smaller parts.
        assertEquals(SyncOutcome.DONE, runSync().first)
        assertEquals(setOf("i1", "i2"), backend.interviews.keys)
        assertEquals(QueueCounts(0, 0, 0, 0), db.queue().quarantined().first())

        // With no results in the reply the event stays pending, yet the run still ends DONE. The
        // timeout below fails the test if the run never returns.
        backend.resultsAtMost = 0
        fixture.event("e1")
        assertEquals(SyncOutcome.DONE, withTimeout(20_000) { engine.run() })
        assertEquals(QueueCounts(0, 0, 0, 1), db.queue().pending().first())
    }

    @Test
    fun `without a token the run is not ready, and a server error stops it with the items queued`() = runBlocking {
        // Before activation there is no token, so the run makes no call even with an event queued.
        fixture.event("e1")
        assertEquals(SyncOutcome.NOT_READY to emptyList<String>(), runSync())

        fixture.activate()
        fixture.endedCheckIn("c1")
        // Every request now gets 503: the first call, the end of c1, fails and the run stops with
        // RETRY. The end and the event stay pending, and nothing is quarantined.
        backend.failWith = 503
        val (outcome, calls) = runSync()
        assertEquals(SyncOutcome.RETRY, outcome)
        assertEquals(listOf("POST /checkins/c1/end"), calls)
        assertEquals(QueueCounts(1, 0, 0, 1), db.queue().pending().first())
        assertEquals(QueueCounts(0, 0, 0, 0), db.queue().quarantined().first())
    }
}
