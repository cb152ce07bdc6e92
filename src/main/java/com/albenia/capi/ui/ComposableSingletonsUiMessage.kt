/*
 * Holds the message banner's OK label as one lambda shared by every banner.
 */
package com.albenia.capi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.albenia.capi.R

/**
 * The label of a message's "OK" button.
 */
internal object ComposableSingletonsUiMessage {
    /**
     * Has a RowScope receiver because TextButton lays out its content in a row.
     */
    val okLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_ok))
    }
}
