/*
 * Tracks whether the default network offers validated internet over Wi-Fi or cellular, through a
 * synchronous check and a flow fed by default-network callbacks. The flow emits the current state
 * first, then updates on capability changes and losses, suppresses consecutive duplicates, and
 * unregisters its callback when collection ends.
 */
package com.albenia.capi.capture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class ValidatedInternetMonitor(context: Context) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Returns false when there is no active network or its capabilities cannot be read.
     */
    fun hasValidatedInternet(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.isValidatedInternet()
    }

    fun observeValidatedInternet(): Flow<Boolean> = callbackFlow {
        val callback =
            object : ConnectivityManager.NetworkCallback() {
                // Last network seen in onCapabilitiesChanged; onLost compares against it.
                private var current: Network? = null

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) {
                    current = network
                    trySend(capabilities.isValidatedInternet())
                }

                override fun onLost(network: Network) {
                    // Only losing the tracked network emits false; a loss reported for any other
                    // network is ignored.
                    if (network == current) {
                        current = null
                        trySend(false)
                    }
                }

                override fun onUnavailable() {
                    trySend(false)
                }
            }
        // Emits the current state before registering so collectors have a value even before any
        // callback fires.
        trySend(hasValidatedInternet())
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose {
            // Any exception from unregistering is swallowed so closing the flow does not throw.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }.distinctUntilChanged()

    /**
     * Requires Wi-Fi or cellular transport plus both capabilities; for example, a validated
     * Ethernet-only network yields false.
     */
    private fun NetworkCapabilities.isValidatedInternet(): Boolean =
        (hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
