package com.albenia.capi.time

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

import java.util.TimeZone

/**
 * "Now" — the best clock time available on this device, derived from a server anchor and the
 * elapsed clock.
 */
class TrustedClock(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The current in-memory anchor, seeded from disk on first use. */
    private var anchor: Anchor?
        get() = shared ?: loadAnchor().also { shared = it }
        set(value) { shared = value }

    fun elapsedNow(): Long = SystemClock.elapsedRealtime()

    /**
     * Falls back to -1 when BOOT_COUNT is unreadable; anchors then store and compare against -1.
     */
    fun bootCount(): Int = Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /** Record a fresh trusted-time sample from a response (see [TrustedTime.anchorFrom] for rules). */
    fun onServerTime(serverMillis: Long, sentElapsed: Long, receivedElapsed: Long) {
        // A rejected sample returns early and keeps the previous anchor and stored offset.
        val newAnchor = TrustedTime.anchorFrom(serverMillis, sentElapsed, receivedElapsed, bootCount()) ?: return
        anchor = newAnchor
        // Freeze a device-vs-server offset at this anchor moment.
        val serverAtNow = newAnchor.serverMillis + (receivedElapsed - newAnchor.elapsedRealtimeMillis)
        // With rtt 300, the anchor sits 150 ms after send, so serverAtNow is serverMillis + 150 at
        // receive time.
        prefs.edit()
            .putLong(KEY_SERVER, newAnchor.serverMillis)
            .putLong(KEY_ELAPSED, newAnchor.elapsedRealtimeMillis)
            .putInt(KEY_BOOT, newAnchor.bootCount)
            .putLong(KEY_RTT, newAnchor.rttMillis)
            .putLong(KEY_ANCHOR_OFFSET, System.currentTimeMillis() - serverAtNow)
            .apply()
    }

    /** Device-vs-server offset at the last anchor (device ahead ⇒ positive). Null if never anchored. */
    fun anchorOffsetMillis(): Long? =
        if (prefs.contains(KEY_ANCHOR_OFFSET)) prefs.getLong(KEY_ANCHOR_OFFSET, 0L) else null

    /**
     * Returns trusted epoch-ms if we have a same-boot anchor; otherwise null (never fabricate a
     * date from a raw device clock).
     */
    fun trustedNow(): Long? = TrustedTime.trustedMillis(anchor, elapsedNow(), bootCount())

    fun read(): ClockReading {
        val elapsed = elapsedNow()
        val boot = bootCount()
        // Read the anchor once so the trusted time and the anchor returned in the reading come
        // from the same sample.
        val anchor = anchor
        val trusted = TrustedTime.trustedMillis(anchor, elapsed, boot)
        return ClockReading(
            deviceMillis = System.currentTimeMillis(),
            elapsedRealtimeMillis = elapsed,
            bootCount = boot,
            autoTime = Settings.Global.getInt(appContext.contentResolver, Settings.Global.AUTO_TIME, 0) == 1,
            timeZone = TimeZone.getDefault().id,
            anchor = if (trusted != null) anchor else null,
            trustedMillis = trusted,
        )
    }

    private fun loadAnchor(): Anchor? {
        // Only the server key gates loading; any other missing key gets its default.
        if (!prefs.contains(KEY_SERVER)) return null
        return Anchor(
            serverMillis = prefs.getLong(KEY_SERVER, 0L),
            elapsedRealtimeMillis = prefs.getLong(KEY_ELAPSED, 0L),
            bootCount = prefs.getInt(KEY_BOOT, -1),
            rttMillis = prefs.getLong(KEY_RTT, 0L),
        )
    }

    /**
     * shared is static, so an anchor recorded through one instance is seen by every instance.
     */
    private companion object {
        const val PREFS_NAME = "capi_clock"
        const val KEY_SERVER = "anchor_server_millis"
        const val KEY_ELAPSED = "anchor_elapsed_millis"
        const val KEY_BOOT = "anchor_boot_count"
        const val KEY_RTT = "anchor_rtt_millis"
        const val KEY_ANCHOR_OFFSET = "anchor_device_offset_millis"

        // Process-shared in-memory anchor, seeded once from disk and shared by every instance.
        @Volatile private var shared: Anchor? = null
    }
}
