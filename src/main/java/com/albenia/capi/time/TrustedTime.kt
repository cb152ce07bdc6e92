package com.albenia.capi.time

/**
 * Pure, Android-free helpers for turning a trusted server reading + the elapsed clock into
 * "trusted now".
 */
object TrustedTime {
    /** Largest round-trip accepted for an anchor. */
    const val MAX_RTT_MILLIS = 10_000L

    /**
     * Build an [Anchor] from one server time sample. Returns null if the round-trip is slower than
     * [MAX_RTT_MILLIS] or time ran backwards across the request.
     * The anchor is stamped at the round-trip midpoint on the elapsed clock.
     */
    fun anchorFrom(serverMillis: Long, sentElapsed: Long, receivedElapsed: Long, bootCount: Int): Anchor? {
        val rtt = receivedElapsed - sentElapsed
        // A negative rtt means the elapsed clock ran backwards; exactly 10000 ms is still
        // accepted.
        if (rtt < 0 || rtt > MAX_RTT_MILLIS) return null
        // With sent 1000 and received 1400, the anchor is stamped at elapsed 1200.
        return Anchor(
            serverMillis = serverMillis,
            elapsedRealtimeMillis = sentElapsed + rtt / 2,
            bootCount = bootCount,
            rttMillis = rtt,
        )
    }

    /**
     * Trusted epoch-ms at [elapsedNow], or null when we can't trust it — no anchor, a different boot
     * session, or an elapsed reading before the anchor.
     */
    fun trustedMillis(anchor: Anchor?, elapsedNow: Long, bootCountNow: Int): Long? {
        val a = anchor ?: return null
        if (a.bootCount != bootCountNow || elapsedNow < a.elapsedRealtimeMillis) return null
        // With server 5000, anchor elapsed 1200 and now 2200, this returns 6000.
        return a.serverMillis + (elapsedNow - a.elapsedRealtimeMillis)
    }
}
