/*
 * Queues Sync.requestNow on real WorkManager with a validated network. It checks that SyncWorker
 * succeeds after a run that ends with the device status call. It then checks that a backend
 * answering 500 leaves the work enqueued after one attempt, with the event still pending.
 */
package com.albenia.capi.sync

import androidx.work.WorkInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val fixture = SyncFixture()

    @After
    fun close() = fixture.close()

    @Test
    fun `requestNow runs SyncWorker, which succeeds on a finished run and asks for a retry on a failed one`() {
        runBlocking { fixture.activate() }
        fixture.startWorkManager(validated = true)
        Sync.requestNow(fixture.app)
        assertEquals(WorkInfo.State.SUCCEEDED, fixture.awaitWork("sync-now") { it.state.isFinished }.state)
        assertEquals("POST /device/status", fixture.backend.calls.last())

        // The failure is set before the event is queued, so the event's upload gets 500.
        fixture.backend.failWith = 500
        runBlocking { fixture.event("e1") }
        Sync.requestNow(fixture.app)
        // The new request replaces the finished one, and its first run ends in a retry.
        fixture.awaitWork("sync-now") { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        // The failed run left the event in the pending queue.
        assertEquals(1, runBlocking { fixture.db.events().pending(10) }.size)
    }
}
