package com.albenia.capi.ui.permissions

/** One permission row: what it is, where it stands, and what to do about it. */
data class PermissionUiItem(
    val spec: PermissionSpec,
    val status: PermissionStatus,
    val action: PermissionAction,
)
