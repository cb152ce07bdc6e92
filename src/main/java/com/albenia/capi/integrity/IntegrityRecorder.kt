package com.albenia.capi.integrity

import android.content.Context
import android.content.SharedPreferences
import com.albenia.capi.capture.LocationFix
import com.albenia.capi.data.local.AppDatabase
import com.albenia.capi.data.local.IntegrityEventEntity
import com.albenia.capi.data.remote.apiJson
import com.albenia.capi.sync.Sync
import com.albenia.capi.time.ClockReading
import com.albenia.capi.time.TrustedClock
import java.time.Duration
import java.util.UUID
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Watches for signals that something is off and records them as integrity events:
 *
 * - **Clock changed** — the device clock moved against the trusted clock during the same boot.
 * - **Auto date & time off** — automatic network time is switched off.
 * - **Time zone changed** — the zone the system reports changed.
 * - **Anchor lost** — no trusted time is available for a check-in.
 * - **Clock off at anchor** — the offset measured at the anchor exceeds the threshold.
 * - **Mock location** — a GPS fix came from a mock-location provider.
 *
 * Every detection is stored as an [com.albenia.capi.data.local.IntegrityEventEntity] and a sync is
 * requested. Detectors are edge-triggered against remembered state, so the log records transitions rather
 * than being flooded while a condition persists.
 */
class IntegrityRecorder(context: Context, private val clock: TrustedClock) {

  private val appContext = context.applicationContext
  private val db = AppDatabase.get(appContext)
  private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Re-reads the clock and runs the time checks around [checkInId]/[interviewId]. [threshold] is how far
   * the clock must move before it is reported; pass null to use the default.
   */
  suspend fun check(
    checkInId: String?,
    interviewId: String?,
    threshold: Duration?,
  ) {
    // With a null threshold this is 120_000 ms (two minutes).
    val thresholdMillis = (threshold ?: DEFAULT_THRESHOLD).toMillis()
    val now = clock.read()
    var recorded = false

    // Automatic date & time switched off.
    val wasAuto = prefs.getBoolean(KEY_AUTO_TIME, true)
    // The stored flag defaults to true, so a first check with automatic time already off records
    // once. After that, only a switch from on to off records.
    if (!now.autoTime && wasAuto) {
      // The call comes before `|| recorded` so it runs even when an earlier check already
      // recorded; putting `recorded` first would short-circuit and skip the insert.
      recorded =
        record(TYPE_AUTO_TIME_OFF, checkInId, interviewId, now, JsonObject(emptyMap())) || recorded
    }
    prefs.edit().putBoolean(KEY_AUTO_TIME, now.autoTime).apply()

    // Time zone changed — the zone is remembered and the change recorded.
    val savedZone = prefs.getString(KEY_ZONE, null)
    // On the first check no zone is stored yet, so nothing is recorded and the current zone
    // becomes the baseline.
    if (savedZone != null && savedZone != now.timeZone) {
      recorded =
        record(
          TYPE_ZONE_CHANGED,
          checkInId,
          interviewId,
          now,
          buildJsonObject {
            put("from", savedZone)
            put("to", now.timeZone)
          },
        ) || recorded
    }
    prefs.edit().putString(KEY_ZONE, now.timeZone).apply()

    // Clock changed — the device clock has moved against the trusted clock by more than the threshold since
    // the last reading, within the same boot.
    val trustedNow = now.trustedMillis
    if (trustedNow != null) {
      val offset = now.deviceMillis - trustedNow
      // A saved offset counts only if it came from the same boot. An offset from an earlier boot
      // is ignored, so the first reading after a reboot never records.
      val savedOffset =
        if (prefs.contains(KEY_OFFSET) && prefs.getInt(KEY_OFFSET_BOOT, -2) == now.bootCount) {
          prefs.getLong(KEY_OFFSET, 0L)
        } else {
          null
        }
      // With the default threshold, a saved offset of 30_000 and a new one of 200_000 differ by
      // 170_000 ms, which records.
      if (savedOffset != null && abs(offset - savedOffset) > thresholdMillis) {
        recorded =
          record(
            TYPE_CLOCK_CHANGED,
            checkInId,
            interviewId,
            now,
            buildJsonObject {
              put("offsetBeforeMillis", savedOffset)
              put("offsetAfterMillis", offset)
            },
          ) || recorded
      }
      // The offset is stored even after recording, so the next check compares against this reading
      // rather than the older one.
      prefs.edit().putLong(KEY_OFFSET, offset).putInt(KEY_OFFSET_BOOT, now.bootCount).apply()
    }

    // Anchor lost — no trusted time for a check-in. Recorded once per boot while it stays lost.
    if (checkInId != null &&
      now.trustedMillis == null &&
      prefs.getInt(KEY_ANCHOR_LOST_BOOT, -2) != now.bootCount
    ) {
      recorded =
        record(
          TYPE_ANCHOR_LOST,
          checkInId,
          interviewId,
          now,
          buildJsonObject { put("bootCount", now.bootCount) },
        ) || recorded
      // Marking the boot stops repeats until the boot count changes.
      prefs.edit().putInt(KEY_ANCHOR_LOST_BOOT, now.bootCount).apply()
    }

    // Clock off at anchor — reported when the anchor offset exceeds the threshold and has moved by more than
    // the threshold since it was last reported.
    val anchorOffset = clock.anchorOffsetMillis()
    if (anchorOffset != null && abs(anchorOffset) > thresholdMillis) {
      val reported = prefs.getLong(KEY_ANCHOR_OFFSET_REPORTED, Long.MIN_VALUE)
      // Long.MIN_VALUE means nothing has been reported yet. Example: after 150_000 was reported,
      // 200_000 differs by only 50_000 ms and is not recorded again.
      if (reported == Long.MIN_VALUE || abs(anchorOffset - reported) > thresholdMillis) {
        recorded =
          record(
            TYPE_CLOCK_OFF,
            checkInId,
            interviewId,
            now,
            buildJsonObject { put("offsetMillis", anchorOffset) },
          ) || recorded
        prefs.edit().putLong(KEY_ANCHOR_OFFSET_REPORTED, anchorOffset).apply()
      }
    }

    // One sync request covers however many events this check recorded.
    if (recorded) Sync.requestNow(appContext)
  }

  /**
   * Records that [fix] came from a mock-location provider. Recorded once for a given [key], so repeated
   * updates with the same key do not flood the log.
   */
  suspend fun mockLocation(key: String?, checkInId: String?, interviewId: String?, fix: LocationFix) {
    // A null key is never taken as already reported, so such a fix is always recorded.
    if (key != null && prefs.getString(KEY_MOCK_REPORTED, null) == key) return
    // The key is stored before the insert, so if the insert fails, the same key is not recorded
    // again.
    prefs.edit().putString(KEY_MOCK_REPORTED, key).apply()
    val at = clock.read()
    record(
      TYPE_MOCK_LOCATION,
      checkInId,
      interviewId,
      at,
      buildJsonObject {
        put("latitude", fix.latitude)
        put("longitude", fix.longitude)
        put("accuracyMeters", fix.accuracyMeters)
      },
    )
    Sync.requestNow(appContext)
  }

  /** Writes an integrity event; always returns true once the insert has run. */
  private suspend fun record(
    type: String,
    checkInId: String?,
    interviewId: String?,
    at: ClockReading,
    details: kotlinx.serialization.json.JsonObject,
  ): Boolean {
    val row = IntegrityEventEntity(
      id = UUID.randomUUID().toString(),
      type = type,
      checkInId = checkInId,
      interviewId = interviewId,
      atClockJson = apiJson.encodeToString(ClockReading.serializer(), at),
      detailsJson = details.toString(),
      uploaded = false,
    )
    db.events().insert(row)
    return true
  }

  companion object {
    const val TYPE_CLOCK_CHANGED = "clock_changed"
    const val TYPE_CLOCK_OFF = "clock_off_at_anchor"
    const val TYPE_ANCHOR_LOST = "anchor_lost"
    const val TYPE_ZONE_CHANGED = "time_zone_changed"
    const val TYPE_AUTO_TIME_OFF = "auto_time_off"
    const val TYPE_MOCK_LOCATION = "mock_location"

    /** Default drift that is reported as a time change. */
    private val DEFAULT_THRESHOLD: Duration = Duration.ofMinutes(2)

    private const val PREFS = "capi_integrity"
    private const val KEY_OFFSET = "offset"
    private const val KEY_OFFSET_BOOT = "offset_boot"
    private const val KEY_ZONE = "time_zone"
    private const val KEY_AUTO_TIME = "auto_time"
    private const val KEY_ANCHOR_LOST_BOOT = "anchor_lost_boot"
    private const val KEY_MOCK_REPORTED = "mock_reported"
    private const val KEY_ANCHOR_OFFSET_REPORTED = "anchor_offset_reported"
  }
}
