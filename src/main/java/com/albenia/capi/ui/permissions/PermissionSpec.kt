package com.albenia.capi.ui.permissions

import androidx.annotation.StringRes

/**
 * One app permission: the Android manifest permission string plus its labels.
 * The label values are string resource ids.
 */
data class PermissionSpec(
    val manifestPermission: String,
    @StringRes val label: Int,
    @StringRes val rationale: Int,
    @StringRes val settingsHint: Int,
)
