/*
 * Lists the fixed set of permissions the app can ask for, pairing each manifest permission with
 * string resources for its label, for a rationale explaining why it is needed, and for a hint on
 * granting it in settings.
 */
package com.albenia.capi.ui.permissions

import com.albenia.capi.R

/** Every permission this app may ask for. */
internal object PermissionCatalog {
    /**
     * Fine and coarse location are separate entries, each with its own label and rationale, while
     * the coarse entry points at a general location hint rather than one of its own.
     */
    val all: List<PermissionSpec> =
        listOf(
            PermissionSpec(
                manifestPermission = android.Manifest.permission.ACCESS_FINE_LOCATION,
                label = R.string.permission_fine_location,
                rationale = R.string.permission_fine_location_rationale,
                settingsHint = R.string.permission_fine_location_hint,
            ),
            PermissionSpec(
                manifestPermission = android.Manifest.permission.ACCESS_COARSE_LOCATION,
                label = R.string.permission_coarse_location,
                rationale = R.string.permission_coarse_location_rationale,
                settingsHint = R.string.permission_location_hint,
            ),
            PermissionSpec(
                manifestPermission = android.Manifest.permission.CAMERA,
                label = R.string.permission_camera,
                rationale = R.string.permission_camera_rationale,
                settingsHint = R.string.permission_camera_hint,
            ),
        )
}
