package com.albenia.capi.ui.checkin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.albenia.capi.R

/** Shared, stateless composable lambdas used by the check-in screen. */
object `ComposableSingletons$CheckInScreenKt` {

    /**
     * Built once and kept for the object's lifetime. The string is still looked up on each
     * composition, so a locale or configuration change shows new text without rebuilding the
     * lambda.
     */
    internal val `lambda$_287132630`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.common_retry))
        }

    /**
     * The ColumnScope receiver means this fits only slots whose content is laid out in a Column.
     */
    internal val `lambda$_965129856`: @Composable() (ColumnScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.studies_none))
        }

    internal val `lambda$351515609`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_refresh_location))
        }

    internal val `lambda$799815668`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_leave_confirm))
        }

    /**
     * Same text as the other cancel lambdas but a separate value, so editing one leaves the others
     * unchanged.
     */
    internal val `lambda$_1571603709`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.common_cancel))
        }

    /**
     * With no receiver scope, this fits plain composable slots, not RowScope ones.
     */
    internal val `lambda$_868063736`: @Composable() (() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_leave_title))
        }

    internal val `lambda$1667543689`: @Composable() (() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_leave_text))
        }

    internal val `lambda$_154924441`: @Composable() (() -> Unit) =
        {
            Text(text = stringResource(id = R.string.checkin_search))
        }

    internal val `lambda$1558435503`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.common_cancel))
        }

    internal val `lambda$2114439219`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.running_end))
        }

    internal val `lambda$_1336710654`: @Composable() (() -> Unit) =
        {
            Text(text = stringResource(id = R.string.running_end_title))
        }

    internal val `lambda$1497504918`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.running_end))
        }

    internal val `lambda$_1789827545`: @Composable() (RowScope.() -> Unit) =
        {
            Text(text = stringResource(id = R.string.common_cancel))
        }
}
