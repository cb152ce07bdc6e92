/*
 * Keeps four composable label lambdas in one object, each rendering a single Text from a string
 * resource; all take a RowScope receiver, so each can fill a row-shaped content slot.
 */
package com.albenia.capi.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.albenia.capi.R

internal object ComposableSingletonsPhotoSelectionScreen {
    internal val backToCameraLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selection_back_to_camera)
        )
    }

    internal val cardDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selection_delete)
        )
    }

    /**
     * Shows the same string as cardDeleteLabel but is a separate instance, so either can change
     * alone.
     */
    internal val previewDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selection_delete)
        )
    }

    internal val previewCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_close)
        )
    }
}
