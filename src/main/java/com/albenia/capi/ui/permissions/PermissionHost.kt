package com.albenia.capi.ui.permissions

/**
 * Access to the current permission state.
 */
interface PermissionHost {
    /** True only if [permission] is currently granted. */
    fun isGranted(permission: String): Boolean

    /** True if a rationale should be shown for [permission]. */
    fun shouldShowRationale(permission: String): Boolean
}
