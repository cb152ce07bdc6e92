package com.albenia.capi.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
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
    internal val `lambda$-1033601871` = composableLambdaInstance(-1033601871, false, @Composable {
        Text(
            text = stringResource(R.string.camera_leave_title)
        )
    })

    internal val `lambda$-224296035` = composableLambdaInstance(-224296035, false, @Composable { it: RowScope ->
        Text(
            text = stringResource(R.string.camera_leave_keep)
        )
    })

    internal val `lambda$1599861904` = composableLambdaInstance(1599861904, false, @Composable { it: RowScope ->
        Text(
            text = stringResource(R.string.common_cancel)
        )
    })

    internal val `lambda$-57258875` = composableLambdaInstance(-57258875, false, @Composable { it: RowScope ->
        Text(
            text = stringResource(R.string.camera_leave_discard)
        )
    })

    internal val `lambda$1714038588` = composableLambdaInstance(1714038588, false, @Composable { it: RowScope ->
        Text(
            text = stringResource(R.string.camera_open)
        )
    })
}
