package com.albenia.capi.ui.permissions

/** The full catalog's state, ready for the gate and the card to render directly. */
data class PermissionsUiState(val items: List<PermissionUiItem>) {
    /** True only when every known permission is granted. */
    val allGranted: Boolean get() = items.all { it.status == PermissionStatus.GRANTED }

    /** The permissions a single system prompt may still ask for. */
    val requestable: List<String>
        get() = items.filter { it.action == PermissionAction.REQUEST }.map { it.spec.manifestPermission }
}
