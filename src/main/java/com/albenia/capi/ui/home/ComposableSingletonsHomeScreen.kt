package com.albenia.capi.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.albenia.capi.R

/** Label of the new check-in button. */
internal val NewCheckinButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.home_new_checkin),
        style = MaterialTheme.typography.titleMedium
    )
}

/** Label of the forget-activation button. */
internal val ForgetActivationButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.home_forget_activation)
    )
}
