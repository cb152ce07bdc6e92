/*
 * Walks one CaptureGate through a full sequence of condition changes. The gate reads the current
 * permission, location and network conditions as soon as it is built. updatePermissions feeds the
 * permission flag in directly. Location and network changes reach the gate only after start(scope)
 * has registered its listeners. At each step, the test asserts the exact set of missing
 * conditions.
 */
package com.albenia.capi.capture

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.albenia.capi.capture.CaptureGate.Condition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CaptureGateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Both variants report Wi-Fi with internet capability and differ only in validation, so the
     * test shows that an unvalidated network still counts as NO_INTERNET.
     */
    private fun capabilities(validated: Boolean) = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    @Test
    fun `opens only with permissions, location and validated internet, and closes when one goes`() {
        location.setLocationEnabled(true)
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities(validated = false))
        val gate = CaptureGate(app)
        // Location is on but permissions were never reported, so two conditions are missing at
        // once.
        assertEquals(setOf(Condition.PERMISSIONS, Condition.NO_INTERNET), gate.state.value.missing)

        shadowOf(connectivity).setNetworkCapabilities(network, capabilities(validated = true))
        gate.updatePermissions(true)
        // No callback is registered before start, so the validated network is picked up when
        // updatePermissions re-checks the conditions.
        assertEquals(true, gate.state.value.isOpen)

        // Unconfined runs the gate's collectors on the test thread, so each change has landed
        // before the next assert.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        gate.start(scope)
        location.setLocationEnabled(false)
        // Idling the main looper delivers the pending location-setting change to the gate.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(Condition.LOCATION_OFF), gate.state.value.missing)

        location.setLocationEnabled(true)
        shadowOf(Looper.getMainLooper()).idle()
        // The test calls every callback the gate registered on start, which pushes the network's
        // loss of validation.
        for (callback in shadowOf(connectivity).networkCallbacks) {
            callback.onCapabilitiesChanged(network, capabilities(validated = false))
        }
        assertEquals(setOf(Condition.NO_INTERNET), gate.state.value.missing)

        gate.updatePermissions(false)
        // Revoking permissions adds PERMISSIONS to the existing NO_INTERNET, because missing holds
        // every failing condition together.
        assertEquals(setOf(Condition.PERMISSIONS, Condition.NO_INTERNET), gate.state.value.missing)
        scope.cancel()
    }
}
