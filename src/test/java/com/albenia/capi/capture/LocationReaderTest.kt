/*
 * Checks the reasons LocationReader gives, in the order it checks them: permission first, then the
 * location setting, then a real fix. The last read is started before the fix exists and completes
 * only once the simulated location is delivered.
 */
package com.albenia.capi.capture

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun `reads a current fix, flags a mock one, and names why none came`() {
        val reader = LocationReader(app)
        // No permission has been granted yet, so the reader stops at not_permitted.
        assertEquals(LocationResult.Unavailable("not_permitted"), runBlocking { reader.read() })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        location.setLocationEnabled(false)
        // Permission is present but location is disabled, which gives location_off.
        assertEquals(LocationResult.Unavailable("location_off"), runBlocking { reader.read() })

        location.setLocationEnabled(true)
        // async with Unconfined starts read immediately, and read stays suspended until a location
        // arrives.
        val read = CoroutineScope(Dispatchers.Unconfined).async { reader.read() }
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.33
            longitude = 19.82
            accuracy = 8f
            time = System.currentTimeMillis()
            // Both timestamps are set to now, on the wall clock and the elapsed-realtime clock, so
            // the fix is current when read.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            isMock = true
        })
        shadowOf(Looper.getMainLooper()).idle()
        // getCompleted throws if read is still suspended, so this also proves the looper idle
        // resumed it. The mock flag is carried through into the fix.
        assertEquals(LocationResult.Fix(LocationFix(41.33, 19.82, 8f, isMock = true)), read.getCompleted())
    }
}
