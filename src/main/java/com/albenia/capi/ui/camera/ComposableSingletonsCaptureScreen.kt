/*
 * Holds five composable lambdas, each showing one Text whose string is looked up from resources
 * when it composes; as object vals, each lambda is one instance shared by every caller.
 */
package com.albenia.capi.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.albenia.capi.R

internal object ComposableSingletonsCaptureScreen {
    /**
     * Has no receiver, so it fits a plain content slot, unlike the four RowScope labels that
     * follow.
     */
    internal val leaveTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.camera_leave_title)
        )
    }

    internal val leaveKeepLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.camera_leave_keep)
        )
    }

    internal val leaveCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel)
        )
    }

    internal val leaveDiscardLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.camera_leave_discard)
        )
    }

    internal val openCameraLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.camera_open)
        )
    }
}
