/*
 * Answers permission queries by asking the Android system through the given Activity, so each
 * answer reflects the current grant rather than a stored flag.
 */
package com.albenia.capi.ui.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Permission checks answered by the live [Activity]. */
internal class ActivityPermissionHost(
    private val activity: Activity,
) : PermissionHost {
    override fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Android returns true here mainly after an earlier denial that did not block future prompts.
     */
    override fun shouldShowRationale(permission: String): Boolean =
        activity.shouldShowRequestPermissionRationale(permission)
}
