package com.albenia.capi.ui.permissions

/**
 * Works out the status and next action of each permission.
 * Stateless; reads its inputs fresh on every call.
 */
object PermissionStateReader {
    fun read(
        host: PermissionHost,
        asked: PermissionAskedStore,
        specs: List<PermissionSpec> = PermissionCatalog.all,
    ): PermissionsUiState {
        // An empty spec list gives no items, and allGranted is then true.
        val items = specs.map { spec ->
            val status = statusOf(spec.manifestPermission, host, asked)
            PermissionUiItem(spec, status, actionOf(status))
        }
        return PermissionsUiState(items)
    }

    // Order matters: a denial without rationale is only permanent if the permission was asked before.
    private fun statusOf(
        permission: String,
        host: PermissionHost,
        asked: PermissionAskedStore,
    ): PermissionStatus = when {
        host.isGranted(permission) -> PermissionStatus.GRANTED
        // Android shows a rationale only after a denial it will still prompt again for.
        host.shouldShowRationale(permission) -> PermissionStatus.DENIED_CAN_ASK
        // A permission never asked also has no rationale, so this keeps a first run out of
        // DENIED_PERMANENTLY.
        !asked.wasEverAsked(permission) -> PermissionStatus.DENIED_CAN_ASK
        else -> PermissionStatus.DENIED_PERMANENTLY
    }

    private fun actionOf(status: PermissionStatus): PermissionAction = when (status) {
        PermissionStatus.GRANTED -> PermissionAction.NONE
        PermissionStatus.DENIED_CAN_ASK -> PermissionAction.REQUEST
        PermissionStatus.DENIED_PERMANENTLY -> PermissionAction.OPEN_APP_SETTINGS
    }
}
