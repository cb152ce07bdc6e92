/*
 * Reads one current position and turns it into a LocationResult. read checks the fine-location
 * permission first, then picks a provider and checks that location is on, and only then asks for a
 * fix. The fix comes from current, which bridges the platform's callback into a suspending call.
 * The timeout in read cancels that call, and cancelling stops the platform request through its
 * CancellationSignal. Accuracy and the mock flag are copied into a LocationFix.
 */
package com.albenia.capi.capture

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads one current fix from the platform's [LocationManager], GPS first, else the network
 * provider. Location off, a missing permission or no fix within [TIMEOUT_MILLIS] give
 * [LocationResult.Unavailable] with a code.
 */
internal class LocationReader(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    suspend fun read(): LocationResult {
        val permitted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // The permission check comes first, so a device with location off but no permission
        // reports not_permitted.
        if (!permitted) return LocationResult.Unavailable(CODE_NOT_PERMITTED)
        // GPS wins whenever it is enabled; the network provider is used only when GPS is off, and
        // null means neither is enabled.
        val provider = PROVIDERS.firstOrNull { manager.isProviderEnabled(it) }
        if (!LocationManagerCompat.isLocationEnabled(manager) || provider == null) {
            return LocationResult.Unavailable(CODE_LOCATION_OFF)
        }
        // On timeout, withTimeoutOrNull cancels current, which cancels the signal. A null fix from
        // the platform also ends here as no_fix.
        val location = withTimeoutOrNull(TIMEOUT_MILLIS) { current(provider) }
            ?: return LocationResult.Unavailable(CODE_NO_FIX)
        return LocationResult.Fix(
            LocationFix(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = if (location.hasAccuracy()) location.accuracy else null,
                isMock = LocationCompat.isMock(location),
            ),
        )
    }

    /** A fresh fix from [provider], or null when the platform gives up. Cancelling stops the request. */
    @SuppressLint("MissingPermission")
    private suspend fun current(provider: String): Location? = suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        // Without this, a timed-out request would keep running on the platform after the caller
        // gave up.
        continuation.invokeOnCancellation { signal.cancel() }
        // Runnable::run runs the callback directly on whatever thread the platform delivers it on,
        // with no hop to another executor.
        LocationManagerCompat.getCurrentLocation(manager, provider, signal, Runnable::run) {
            continuation.resume(it)
        }
    }

    companion object {
        const val CODE_LOCATION_OFF = "location_off"
        const val CODE_NOT_PERMITTED = "not_permitted"
        const val CODE_NO_FIX = "no_fix"

        /**
         * 30 seconds for the whole request, counted from the call in read.
         */
        private const val TIMEOUT_MILLIS = 30_000L
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
