package com.albenia.capi.ui.permissions

/** What one permission row offers as its button. */
enum class PermissionAction {
    /** Nothing to do. */
    NONE,

    /** Ask the system for the permission. */
    REQUEST,

    /** Send the operator to this app's page in Android settings. */
    OPEN_APP_SETTINGS,
}
