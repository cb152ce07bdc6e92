/*
 * Stores a per-permission "has been requested" flag, keyed by the manifest permission string, so a
 * denial without rationale can be told apart from a first-time denial.
 */
package com.albenia.capi.ui.permissions

import android.content.Context

/**
 * [PermissionAskedStore] backed by SharedPreferences; remembers which permissions
 * have ever been requested.
 */
class PrefsPermissionAskedStore(context: Context) : PermissionAskedStore {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A permission missing from the store reads as never asked.
     */
    override fun wasEverAsked(permission: String): Boolean = prefs.getBoolean(permission, false)

    override fun markAsked(permissions: Collection<String>) {
        if (permissions.isEmpty()) return
        // commit() writes synchronously, so a read right after sees the new flags.
        prefs.edit().apply { permissions.forEach { putBoolean(it, true) } }.commit()
    }

    private companion object {
        const val PREFS_NAME = "capi_permission_asked"
    }
}
