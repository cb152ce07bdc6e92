/*
 * Holds the three button labels for the permission gate, each a composable lambda that draws one
 * localized string as Text inside a button's row.
 */
package com.albenia.capi.ui.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.albenia.capi.R

// Button labels used by the permission gate.
internal val grantAllButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.permissions_grant_all))
}

/**
 * Built once at file level, so every caller gets the same lambda instance.
 */
internal val grantButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.permission_grant))
}

internal val openSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.permission_open_settings))
}
