/*
 * Reports whether device location is switched on, both as a one-off read and as a flow that
 * re-reads the setting whenever a provider-change or mode-change broadcast arrives. The flow emits
 * the current value on start, drops consecutive repeats, and unregisters its receiver when
 * collection stops.
 */
package com.albenia.capi.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class LocationSwitchMonitor(context: Context) {
    private val appContext: Context = context.applicationContext

    /**
     * Queried fresh from LocationManager on every read, so it never returns a cached value.
     */
    val isLocationEnabled: Boolean
        get() {
            val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return LocationManagerCompat.isLocationEnabled(lm)
        }

    fun observeEnabled(): Flow<Boolean> = callbackFlow {
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    ctx: Context?,
                    intent: Intent?,
                ) {
                    // The intent contents are ignored; the setting is re-read, so either action
                    // yields the current state.
                    trySend(isLocationEnabled)
                }
            }
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter().apply {
                addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
                addAction(LocationManager.MODE_CHANGED_ACTION)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Seeds the flow so collectors get a value before any broadcast arrives.
        trySend(isLocationEnabled)
        awaitClose { appContext.unregisterReceiver(receiver) }
    }.distinctUntilChanged()
}
