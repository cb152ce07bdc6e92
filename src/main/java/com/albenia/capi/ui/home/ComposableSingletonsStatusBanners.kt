package com.albenia.capi.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.albenia.capi.R

/** Label of the update download button. */
internal val UpdateDownloadButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.update_download))
}

/** Composable slot that renders nothing. */
internal val EmptyBannerContent: @Composable () -> Unit = {
}
