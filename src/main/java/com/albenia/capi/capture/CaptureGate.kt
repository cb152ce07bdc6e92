package com.albenia.capi.capture

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Tracks the capture prerequisites. The gate is open only when no condition is missing.
 *
 * Conditions:
 *   - PERMISSIONS  : the required runtime permissions have not all been granted
 *   - LOCATION_OFF : location services are switched off
 *   - NO_INTERNET  : there is no validated internet connection
 */
class CaptureGate(context: Context) {

    enum class Condition {
        PERMISSIONS,
        LOCATION_OFF,
        NO_INTERNET,
    }

    data class State(val missing: Set<Condition>) {
        val isOpen: Boolean get() = missing.isEmpty()

        companion object {
            // Example: all three false yields the set with PERMISSIONS, LOCATION_OFF and
            // NO_INTERNET.
            fun of(permissionsGranted: Boolean, locationEnabled: Boolean, internetValidated: Boolean): State {
                val set = buildSet {
                    if (!permissionsGranted) add(Condition.PERMISSIONS)
                    if (!locationEnabled) add(Condition.LOCATION_OFF)
                    if (!internetValidated) add(Condition.NO_INTERNET)
                }
                return State(set)
            }
        }
    }

    private val locationMonitor = LocationSwitchMonitor(context)
    private val internetMonitor = ValidatedInternetMonitor(context)
    /**
     * Permissions count as missing until updatePermissions reports otherwise.
     */
    private val permissionsGranted = MutableStateFlow(false)

    /**
     * Kotlin initialises properties in declaration order, so this must stay below the monitors and
     * the permissions flow that readNow reads.
     */
    private val _state = MutableStateFlow(readNow())
    val state: StateFlow<State> = _state.asStateFlow()

    fun updatePermissions(allGranted: Boolean) {
        permissionsGranted.value = allGranted
        // While monitoring runs, the new permissions value reaches the state through the combined
        // flow instead.
        refreshNow()
    }

    private var monitorJob: Job? = null

    fun start(scope: CoroutineScope) {
        // Repeated calls are ignored until stop clears the job.
        if (monitorJob != null) return
        // combine emits only after every source has emitted, so a fresh snapshot covers the gap.
        _state.value = readNow()
        monitorJob = scope.launch {
            combine(
                permissionsGranted,
                locationMonitor.observeEnabled(),
                internetMonitor.observeValidatedInternet(),
            ) { permissions, locationEnabled, internet ->
                State.of(permissions, locationEnabled, internet)
            }.collect { _state.value = it }
        }
    }

    fun stop() {
        monitorJob?.cancel()
        // Clearing the job lets refreshNow take snapshots again and lets start relaunch
        // monitoring.
        monitorJob = null
    }

    /**
     * Recomputes the state from a fresh snapshot. Skipped while [start]'s monitoring flow is
     * running, since that flow already keeps `_state` up to date.
     */
    fun refreshNow() {
        if (monitorJob == null) {
            _state.value = readNow()
        }
    }

    private fun readNow(): State = State.of(
        permissionsGranted = permissionsGranted.value,
        locationEnabled = locationMonitor.isLocationEnabled,
        internetValidated = internetMonitor.hasValidatedInternet(),
    )
}
