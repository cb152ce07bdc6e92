package com.albenia.capi.sync

import android.content.Context
import android.util.Base64
import android.util.Log
import com.albenia.capi.BuildConfig
import com.albenia.capi.data.DeviceRegistration
import com.albenia.capi.data.local.AppDatabase
import com.albenia.capi.data.local.CheckInPhotoEntity
import com.albenia.capi.data.local.IntegrityEventEntity
import com.albenia.capi.data.local.InterviewEntity
import com.albenia.capi.data.local.QueueCounts
import com.albenia.capi.data.remote.ApiClient
import com.albenia.capi.data.remote.ApiResult
import com.albenia.capi.data.remote.apiJson
import com.albenia.capi.time.ClockReading
import com.albenia.capi.time.TrustedClock
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Sends the queued work of this device to the backend, verbatim.
 *
 * Items go out in a fixed order: check-in ends, interview revisions, photos, events.
 * Failures stop the run and leave the item queued; terminal refusals quarantine the item and
 * the run continues.
 *
 * A [Mutex] serialises runs: a second concurrent call suspends and runs after the first.
 *
 * Threading: [run] hops to [Dispatchers.IO] for its whole body, so callers may invoke it from
 * any coroutine context.
 */
class SyncEngine private constructor(context: Context) {

    /**
     * The application context is kept so that the process-wide instance never holds on to an
     * Activity.
     */
    private val appContext = context.applicationContext
    private val db = AppDatabase.get(appContext)
    private val registration = DeviceRegistration(appContext)
    private val clock = TrustedClock(appContext)
    private val api = ApiClient(BuildConfig.BACKEND_URL, clock, SyncEngineTokenSource(registration))
    private val state = SyncState(appContext)

    /** Attempt every pending item. Suspends while another run is in progress. */
    suspend fun run(): SyncOutcome = mutex.withLock {
        // CancellationException must propagate or cancellation silently stops working.
        withContext(Dispatchers.IO) {
            try {
                runLocked()
            } catch (e: Exception) {
                // The catch covers Exception only, so Errors still escape the run.
                if (e is CancellationException) throw e
                // Anything unexpected is logged and reported as a retry instead of escaping.
                Log.e(TAG, "Sync run failed", e)
                state.stopped()
                SyncOutcome.RETRY
            }
        }
    }

    private suspend fun runLocked(): SyncOutcome {
        // Without a token the run returns before started() is called, so no stopped() is recorded
        // either.
        if (registration.token() == null) return SyncOutcome.NOT_READY
        state.started()

        // A pass can quarantine items that others depend on, making those eligible in the
        // same run. Passes repeat while the queue is non-empty and changed, up to MAX_ROUNDS.
        var last = db.queue().pending().first()
        var outcome = uploadAll()
        var rounds = 0
        // Short-circuit order matters here: rounds only increments when the queue is non-empty and
        // changed, so uploadAll runs at most MAX_ROUNDS times per run. With MAX_ROUNDS = 3 that is
        // the first pass plus two repeats.
        while (outcome == SyncOutcome.DONE &&
            db.queue().pending().first().let { it.total != 0 && it != last } && ++rounds < MAX_ROUNDS
        ) {
            // This re-reads the queue just before the pass so the next comparison measures what
            // that pass changed.
            last = db.queue().pending().first()
            outcome = uploadAll()
        }
        // A run that stopped early does not report device status.
        if (outcome != SyncOutcome.DONE) {
            state.stopped()
            return outcome
        }

        // The run counts as succeeded only if the status report went through.
        val reported = sendStatus()
        // The return value is DONE here whatever the report verdict. Only the recorded state shows
        // whether the status report went through.
        if (reported == SyncOutcome.DONE) state.succeeded() else state.stopped()
        return outcome
    }

    private suspend fun uploadAll(): SyncOutcome {
        // Check-in ends and interview revisions go before photos and events.
        for (step in listOf<suspend () -> SyncOutcome>(
            SyncEngineUploadEnds(this), SyncEngineUploadInterviews(this), SyncEngineUploadPhotos(this), SyncEngineUploadEvents(this))) {
            when (val outcome = step()) {
                SyncOutcome.DONE -> Unit
                else -> return outcome
            }
        }
        return SyncOutcome.DONE
    }

    // ── Ends ─────────────────────────────────────────────────────────────────

    internal suspend fun uploadEnds(): SyncOutcome {
        for (item in db.queue().pendingEnds()) {
            val body = buildJsonObject {
                // Rows from pendingEnds must carry endedClockJson. A null throws here, and run()
                // reports that as RETRY.
                put("endedAt", apiJson.parseToJsonElement(item.endedClockJson!!))
                put("reason", item.endReason ?: "manual")
            }
            when (val v = verdictOf(
                api.postJsonIgnoringBody("/checkins/${item.id}/end", body),
                ENDPOINT_END,
            )) {
                // Each end is sent on its own, so a quarantine settles just that item and the loop
                // continues with the next one.
                Verdict.Settled -> db.queue().markEndUploaded(item.id)
                is Verdict.Quarantine -> db.queue().quarantineEnd(item.id, v.code)
                is Verdict.Stop -> return v.outcome
            }
        }
        return SyncOutcome.DONE
    }

    // ── Interview revisions ──────────────────────────────────────────────────

    internal suspend fun uploadInterviews(): SyncOutcome {
        val rows = db.queue().pendingInterviews().map { it to revisionJson(it) }
        val queue = ArrayDeque(batches(rows))
        while (queue.isNotEmpty()) {
            val batch = queue.removeFirst()
            val response = api.postJson(
                "/interviews",
                JsonArray(batch.map { it.second }),
                BatchResponse.serializer(),
            )
            // A single interview too large for the server can never be sent; quarantine it
            // instead of retrying.
            if (response is ApiResult.Unavailable && response.status == 413 && batch.size == 1) {
                // Only this one oversized revision is quarantined. The remaining batches are still
                // sent.
                val quarantined = batch[0].first
                db.queue().quarantineInterview(quarantined.id, quarantined.revision, CODE_TOO_LARGE)
                continue
            }
            // A batch of several rows too large as a whole is sent again in halves, ahead of the
            // remaining batches, until each row goes alone.
            if (response is ApiResult.Unavailable && response.status == 413) {
                queue.addAll(0, batch.chunked((batch.size + 1) / 2))
                continue
            }
            if (response !is ApiResult.Ok) {
                when (val v = verdictOf(response, ENDPOINT_INTERVIEWS)) {
                    is Verdict.Stop -> return v.outcome
                    is Verdict.Quarantine -> for ((item, _) in batch) {
                        db.queue().quarantineInterview(item.id, item.revision, v.code)
                    }
                    Verdict.Settled -> Unit
                }
                continue
            }
            // zip stops at the shorter list. Rows with no matching result are neither marked nor
            // quarantined in this pass.
            for ((rowAndRevision, result) in batch.zip(response.value.results)) {
                val item = rowAndRevision.first
                // Both "stored" and "stale" settle the revision.
                if (result.status == "stored" || result.status == "stale") {
                    db.queue().markInterviewUploaded(item.id, item.revision)
                } else {
                    // Status 200 is recorded because the request itself succeeded and only this
                    // row was refused.
                    state.error(ENDPOINT_INTERVIEWS, 200, result.code)
                    db.queue().quarantineInterview(item.id, item.revision, result.code ?: "rejected")
                }
            }
        }
        return SyncOutcome.DONE
    }

    /** The JSON envelope for one interview revision. */
    private fun revisionJson(row: InterviewEntity): JsonObject = buildJsonObject {
        put("id", row.id)
        // Field names here form the request body the backend reads, so renaming one changes what
        // is sent.
        put("checkInId", row.checkInId)
        put("definitionVersion", row.definitionVersion)
        put("dataRevision", row.dataRevision)
        put("revision", row.revision)
        put("state", row.state)
        put("startedAt", apiJson.parseToJsonElement(row.startedClockJson))
        row.endedClockJson?.let { put("endedAt", apiJson.parseToJsonElement(it)) }
        row.locationJson?.let { put("location", apiJson.parseToJsonElement(it)) }
        put("answers", apiJson.parseToJsonElement(row.answersJson))
        put("answeredAt", apiJson.parseToJsonElement(row.answeredAtJson))
        row.abandonCode?.let {
            put("abandonReason", buildJsonObject {
                put("code", it)
                row.abandonText?.let { text -> put("text", text) }
            })
        }
    }

    /** Splits items into batches bounded by count and by serialized size. */
    private fun <T> batches(
        items: List<Pair<T, JsonElement>>,
        max: Int = MAX_BATCH,
    ): List<List<Pair<T, JsonElement>>> {
        val batches = mutableListOf<List<Pair<T, JsonElement>>>()
        var current = mutableListOf<Pair<T, JsonElement>>()
        var currentBytes = 0
        for (item in items) {
            // The extra byte accounts for the comma between array elements. For example, rows of
            // 1,000,000 bytes count as 1,000,001 each, so four fit (4,000,004 bytes) and the fifth
            // would exceed 4,194,304, which starts a new batch.
            val size = item.second.toString().toByteArray(Charsets.UTF_8).size + 1
            // A batch is never left empty, so an item larger than MAX_BATCH_BYTES still goes out,
            // alone in its own batch. That single-row batch is what lets a 413 reach the
            // quarantine branch in uploadInterviews.
            if (current.isNotEmpty() && (current.size >= max || currentBytes + size > MAX_BATCH_BYTES)) {
                batches.add(current)
                current = mutableListOf()
                currentBytes = 0
            }
            current.add(item)
            currentBytes += size
        }
        // Any trailing partial batch is kept. An empty input yields no batches and so no requests.
        if (current.isNotEmpty()) batches.add(current)
        return batches
    }

    // ── Photos ───────────────────────────────────────────────────────────────

    internal suspend fun uploadPhotos(): SyncOutcome {
        for (item in db.queue().pendingPhotos()) {
            // A capture file that vanished can never be sent. Record the fact and move on so
            // the queue does not wait forever on evidence that no longer exists.
            val file = File(item.filePath)
            if (!file.exists()) {
                db.queue().quarantinePhoto(item.id, CODE_FILE_MISSING)
                continue
            }
            val result = api.postMultipart("/photos", multipart(item, file), JsonElement.serializer())
            when (val v = verdictOf(result, ENDPOINT_PHOTOS)) {
                Verdict.Settled -> {
                    // The row is marked before the file is deleted, so a failed delete cannot
                    // cause the photo to be sent again. The result of delete is ignored.
                    db.queue().markPhotoUploaded(item.id)
                    // Uploaded; the local file is removed.
                    file.delete()
                }
                is Verdict.Quarantine -> db.queue().quarantinePhoto(item.id, v.code)
                is Verdict.Stop -> return v.outcome
            }
        }
        return SyncOutcome.DONE
    }

    /** The photo file plus its signature and signed fields, one form part each. */
    private fun multipart(item: CheckInPhotoEntity, file: File): MultipartBody =
        MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("photo", file.name, file.asRequestBody(JPEG))
            .addFormDataPart("signature", item.signature)
            .addFormDataPart(
                "signedPayload",
                Base64.encodeToString(item.signedPayload.toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
            )
            .addFormDataPart("checkInId", item.checkInId)
            .addFormDataPart("category", item.category)
            .addFormDataPart("signingKeyLevel", item.signingKeyLevel)
            .addFormDataPart("clock", item.clockJson)
            .build()

    // ── Events ───────────────────────────────────────────────────────────────

    internal suspend fun uploadEvents(): SyncOutcome {
        var limit = MAX_EVENTS
        while (true) {
            val batch = db.events().pending(limit)
            // The loop ends when no pending events remain, a reply lacks results or a verdict stops
            // the run.
            if (batch.isEmpty()) return SyncOutcome.DONE
            val response = api.postJson(
                "/events",
                JsonArray(batch.map(::eventJson)),
                BatchResponse.serializer(),
            )
            if (response is ApiResult.Ok) {
                for ((item, result) in batch.zip(response.value.results)) {
                    // Unlike interviews, any event status other than "rejected" settles the event.
                    if (result.status == "rejected") {
                        db.events().quarantine(item.id, result.code ?: "rejected")
                    } else {
                        db.events().markUploaded(item.id)
                    }
                }
                // Events the reply has no result for stay pending for a later run, so they are not
                // fetched and posted again here without end.
                if (response.value.results.size < batch.size) return SyncOutcome.DONE
                continue
            }
            // A batch of several events too large as a whole is sent again in halves; a single
            // event too large is quarantined below.
            if (response is ApiResult.Unavailable && response.status == 413 && batch.size > 1) {
                limit = batch.size / 2
                continue
            }
            when (val v = verdictOf(response, ENDPOINT_EVENTS)) {
                is Verdict.Stop -> return v.outcome
                is Verdict.Quarantine -> for (item in batch) {
                    db.events().quarantine(item.id, v.code)
                }
                Verdict.Settled -> Unit
            }
        }
    }

    private fun eventJson(item: IntegrityEventEntity): JsonObject = buildJsonObject {
        put("id", item.id)
        put("type", item.type)
        item.checkInId?.let { put("checkInId", it) }
        item.interviewId?.let { put("interviewId", it) }
        put("at", apiJson.parseToJsonElement(item.atClockJson))
        put("details", apiJson.parseToJsonElement(item.detailsJson))
    }

    // ── Device status ────────────────────────────────────────────────────────

    /** Reports what remains queued or quarantined here, and the last recorded failure. */
    private suspend fun sendStatus(): SyncOutcome {
        // These counts are read after all uploads, so they report only what this run left behind.
        val pending = db.queue().pending().first()
        val parked = db.queue().quarantined().first()
        val result = api.postJson(
            "/device/status",
            buildJsonObject {
                put("appVersionCode", BuildConfig.VERSION_CODE)
                put("at", apiJson.encodeToJsonElement(ClockReading.serializer(), clock.read()))
                put("pending", counts(pending))
                put("quarantined", counts(parked))
                state.lastError()?.let { put("lastError", it) }
            },
            DeviceStatusResponse.serializer(),
        )
        // Only a stop verdict marks the report as failed; anything else counts as done.
        if (result is ApiResult.Ok) state.deviceState(result.value.device.state)
        return when (val v = verdictOf(result, ENDPOINT_STATUS)) {
            is Verdict.Stop -> v.outcome
            else -> SyncOutcome.DONE
        }
    }

    private fun counts(queue: QueueCounts): JsonObject = buildJsonObject {
        put("checkInEnds", queue.checkInEnds)
        put("interviews", queue.interviews)
        put("photos", queue.photos)
        put("events", queue.events)
    }

    // ── Classification ───────────────────────────────────────────────────────

    private sealed interface Verdict {
        data object Settled : Verdict
        data class Stop(val outcome: SyncOutcome) : Verdict
        data class Quarantine(val code: String) : Verdict
    }

    /**
     * Maps an [ApiResult] to what happens to the item: settled, quarantined for good, or left
     * queued with the run stopped. Failures are recorded via [SyncState.error].
     */
    private fun verdictOf(result: ApiResult<*>, endpoint: String): Verdict = when (result) {
        is ApiResult.Ok -> Verdict.Settled

        // 400 and 422 refuse the item itself; any other refusal stops the run for a retry.
        is ApiResult.Refused -> {
            state.error(endpoint, result.status, result.code)
            // A refusal with no code is quarantined as "refused_" plus the status, for example
            // "refused_422".
            if (result.status == 400 || result.status == 422) {
                Verdict.Quarantine(result.code ?: "refused_${result.status}")
            } else {
                Verdict.Stop(SyncOutcome.RETRY)
            }
        }

        ApiResult.Unauthorized -> {
            state.error(endpoint, 401, "unauthorized")
            Verdict.Stop(SyncOutcome.UNAUTHORIZED)
        }
        // No error is recorded here. The run simply ends as NOT_READY.
        ApiResult.NotConfigured -> Verdict.Stop(SyncOutcome.NOT_READY)

        // An outdated result stops the run as RETRY without recording an error.
        ApiResult.Outdated -> Verdict.Stop(SyncOutcome.RETRY)

        is ApiResult.Unavailable ->
            if (result.status == 413) {
                // Too large is a fact about the item: retrying will not help.
                state.error(endpoint, result.status, null)
                Verdict.Quarantine(CODE_TOO_LARGE)
            } else {
                state.error(endpoint, result.status, null)
                Verdict.Stop(SyncOutcome.RETRY)
            }
    }

    companion object {
        private const val TAG = "SyncEngine"
        const val CODE_FILE_MISSING = "file_missing"
        const val CODE_TOO_LARGE = "too_large"

        const val ENDPOINT_END = "checkInEnd"
        const val ENDPOINT_INTERVIEWS = "interviews"
        const val ENDPOINT_PHOTOS = "photos"
        const val ENDPOINT_EVENTS = "events"
        const val ENDPOINT_STATUS = "deviceStatus"

        // Interview batch limits: rows per request and serialized bytes per request.
        private const val MAX_BATCH = 50
        private const val MAX_BATCH_BYTES = 4 * 1024 * 1024

        // Events per request.
        private const val MAX_EVENTS = 100

        // Upload passes per run.
        private const val MAX_ROUNDS = 3

        private val JPEG = "image/jpeg".toMediaType()

        @Volatile private var INSTANCE: SyncEngine? = null
        /**
         * The mutex lives in the companion, so it is shared by every caller of run().
         */
        private val mutex = Mutex()

        fun get(context: Context): SyncEngine =
            INSTANCE ?: synchronized(this) { INSTANCE ?: SyncEngine(context).also { INSTANCE = it } }
    }
}
