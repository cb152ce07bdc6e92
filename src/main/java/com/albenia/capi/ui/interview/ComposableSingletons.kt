/*
 * Each composable renders one localized interview string as a Text, looked up with stringResource
 * so it follows the current locale; those with a RowScope receiver can only be called inside a
 * row-shaped slot such as Material3 button content.
 */
package com.albenia.capi.ui.interview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.albenia.capi.R

@Composable
internal fun RowScope.InterviewAbandonText() {
    // Only this label sets a color, onPrimary, so it stays readable on a primary-colored
    // container; the others take the surrounding content color.
    Text(stringResource(R.string.interview_abandon), color = MaterialTheme.colorScheme.onPrimary)
}

@Composable
internal fun RowScope.BackText() {
    Text(stringResource(R.string.common_back))
}

@Composable
internal fun RowScope.FinishText() {
    Text(stringResource(R.string.interview_finish))
}

@Composable
internal fun RowScope.NextText() {
    Text(stringResource(R.string.interview_next))
}

/**
 * No RowScope receiver, so this label can be placed outside a row.
 */
@Composable
internal fun HoursText() {
    Text(stringResource(R.string.interview_hours))
}

@Composable
internal fun MinutesText() {
    Text(stringResource(R.string.interview_minutes))
}

@Composable
internal fun AbandonTitleText() {
    Text(stringResource(R.string.interview_abandon_title))
}

@Composable
internal fun RowScope.AbandonConfirmText() {
    Text(stringResource(R.string.interview_abandon_confirm))
}

@Composable
internal fun RowScope.CancelText() {
    Text(stringResource(R.string.common_cancel))
}
