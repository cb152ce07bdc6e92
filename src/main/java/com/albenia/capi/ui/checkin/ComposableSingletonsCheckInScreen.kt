/*
 * Holds check-in screen composable lambdas that each show one localized string as a Text. The
 * receiver type of each lambda decides which content slot it fits: RowScope, ColumnScope, or none.
 * Because they are vals in an object, each lambda is built once and callers get the same instance
 * every time.
 */
package com.albenia.capi.ui.checkin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.albenia.capi.R

/** Shared, stateless composable lambdas used by the check-in screen. */
object ComposableSingletonsCheckInScreen {

    /**
     * Being a RowScope extension, this fits only slots that give a RowScope, such as button
     * content, and reads the text at composition time.
     */
    internal val retryLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.common_retry))
        }

    /**
     * Takes a ColumnScope receiver, so it fits column-style content slots rather than button rows.
     */
    internal val noStudiesText: @Composable() (ColumnScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.studies_none))
        }

    internal val refreshLocationLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_refresh_location))
        }

    internal val leaveConfirmLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_leave_confirm))
        }

    internal val leaveCancelLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.common_cancel))
        }

    /**
     * Has no receiver, so it suits plain composable slots such as a dialog title.
     */
    internal val leaveTitle: @Composable() (() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_leave_title))
        }

    internal val leaveText: @Composable() (() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_leave_text))
        }

    internal val searchLabel: @Composable() (() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_search))
        }

    /**
     * Shows the same cancel string as leaveCancelLabel and endCancelLabel but is a separate
     * instance.
     */
    internal val pickCancelLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.common_cancel))
        }

    internal val endCheckInLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.running_end))
        }

    internal val endTitle: @Composable() (() -> Unit) =
        {
            Text(text = stringResource(id = R.string.running_end_title))
        }

    /**
     * Uses the same string resource as endCheckInLabel.
     */
    internal val endConfirmLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.running_end))
        }

    internal val endCancelLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.common_cancel))
        }
}
