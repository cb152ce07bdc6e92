package com.albenia.capi.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.albenia.capi.R

/**
 * Each value is built once when the object loads and then reused, so screens can pass these text
 * slots without making a new lambda on every recomposition.
 */
internal object ComposableSingletonsCaptureScreenKt {
    /**
     * Unlike the others, this takes no RowScope, so it fits a content slot that is not row-scoped.
     */
    internal val `lambda$-1033601871`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.camera_leave_title)
        )
    }

    internal val `lambda$-224296035`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.camera_leave_keep)
        )
    }

    internal val `lambda$1599861904`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel)
        )
    }

    internal val `lambda$-57258875`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.camera_leave_discard)
        )
    }

    internal val `lambda$1714038588`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.camera_open)
        )
    }
}
