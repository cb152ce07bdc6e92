package com.albenia.capi.ui.permissions

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the permission screen's live state and offers the one action its rows need.
 *
 * The state is read from the system, not kept as our own "granted" flag.
 */
@Stable
internal class PermissionController(
    private val host: PermissionHost,
    private val asked: PermissionAskedStore,
    private val requestPermissions: (Array<String>) -> Unit,
    private val openSettings: () -> Unit,
) {
    /**
     * Read at construction, so the first frame already shows the system's real statuses.
     */
    var state: PermissionsUiState by mutableStateOf(PermissionStateReader.read(host, asked))
        private set

    /** Reads every permission's status again. */
    fun refresh() {
        state = PermissionStateReader.read(host, asked)
    }

    /** Runs the one action a row offers. */
    fun onAction(item: PermissionUiItem) {
        when (item.action) {
            // Only this row's permission is asked for, even when others are requestable too.
            PermissionAction.REQUEST -> launch(listOf(item.spec.manifestPermission))
            PermissionAction.OPEN_APP_SETTINGS -> openSettings()
            PermissionAction.NONE -> Unit
        }
    }

    /** Asks for every requestable permission. One system prompt covers them all. */
    fun requestAll() {
        val requestable = state.requestable
        // With nothing requestable, no prompt launches and nothing is marked asked.
        if (requestable.isNotEmpty()) launch(requestable)
    }

    private fun launch(permissions: List<String>) {
        // Recorded before the prompt opens, so the mark holds however the prompt ends.
        asked.markAsked(permissions)
        requestPermissions(permissions.toTypedArray())
    }
}
