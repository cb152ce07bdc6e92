package com.albenia.capi.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.albenia.capi.R

/** Label of the server-check retry button. */
internal val DiagnosticsRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.diagnostics_server_retry))
}
