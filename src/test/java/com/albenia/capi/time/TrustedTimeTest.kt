/*
 * Checks that TrustedTime anchors the server time at the midpoint of the request's round trip, and
 * that the anchor is honoured only on the same boot.
 */
package com.albenia.capi.time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TrustedTimeTest {
    @Test
    fun anchorAtRoundTripMidpointGivesTrustedTimeOnItsBootOnly() {
        // Sent at elapsed 1000 and answered at 1400: the midpoint is 1200 and the round trip 400.
        // At elapsed 2200 on boot 3 that gives 5000 + 1000 = 6000; on boot 4 there is no trusted
        // time. A round trip longer than MAX_RTT_MILLIS gives no anchor.
        val anchor = TrustedTime.anchorFrom(5_000, 1_000, 1_400, bootCount = 3)!!
        assertEquals(Anchor(5_000, 1_200, 3, 400), anchor)
        assertEquals(6_000L, TrustedTime.trustedMillis(anchor, 2_200, 3))
        assertNull(TrustedTime.trustedMillis(anchor, 2_200, 4))
        assertNull(TrustedTime.anchorFrom(5_000, 1_000, 1_000 + TrustedTime.MAX_RTT_MILLIS + 1, 3))
    }
}
