/*
 * Keeps the scaffold's fixed composable lambdas as object properties, so every caller gets the
 * same instance rather than a new one.
 */
package com.albenia.capi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.albenia.capi.R

internal object ComposableSingletonsScreenScaffold {
    // No actions.
    val emptyActions: @Composable RowScope.() -> Unit = {}

    /**
     * Back arrow, described with the shared back string.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.common_back),
        )
    }
}
