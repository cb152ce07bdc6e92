/*
 * Builds a PermissionController for the current Activity inside Compose and keeps it across
 * recompositions. It creates the system-backed host and the asked-store, then registers a
 * multiple-permission launcher whose result callback refreshes the controller through a
 * ControllerHolder. It also supplies an action that opens this app's settings page.
 */
package com.albenia.capi.ui.permissions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Wires one [PermissionController] to the live [Activity].
 *
 * The state is read again each time a permission prompt returns.
 */
@Composable
internal fun rememberPermissionController(): PermissionController {
    // Fails at once when composed outside an Activity, since the host, the store and the settings
    // intent all need one.
    val activity = requireNotNull(LocalActivity.current) {
        "rememberPermissionController needs an Activity in the composition"
    }
    val host = remember(activity) { ActivityPermissionHost(activity) }
    val store = remember(activity) { PrefsPermissionAskedStore(activity) }
    val holder = remember { ControllerHolder() }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { holder.controller?.refresh() }
    // Keyed on the activity, so a new Activity gets a fresh controller, and the holder is pointed
    // at it straight away.
    return remember(activity) {
        PermissionController(
            host = host,
            asked = store,
            requestPermissions = { permissions -> launcher.launch(permissions) },
            openSettings = { activity.startActivity(appDetailsSettingsIntent(activity)) },
        ).also { holder.controller = it }
    }
}

/** Android settings' page for this one app. */
private fun appDetailsSettingsIntent(activity: Activity): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", activity.packageName, null)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
