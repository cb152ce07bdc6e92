package com.albenia.capi.ui.permissions

/** Where the app remembers which permissions it has already asked the system about. */
interface PermissionAskedStore {
    /**
     * Called just before each system prompt, with every permission that prompt covers.
     */
    fun markAsked(permissions: Collection<String>)

    fun wasEverAsked(permission: String): Boolean
}
