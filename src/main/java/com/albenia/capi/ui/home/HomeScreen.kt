/*
 * Draws the home screen entirely from state and callbacks passed in by the caller, and keeps no
 * state of its own. HomeScreen stacks, inside a scaffold, the logo, a dismissible message banner,
 * status banners, the activation card, the check-in button, the queue section and the version
 * label. QueueSection turns the queue counts and sync info into pending, quarantined and
 * last-success lines, plus a sync button. VersionLabel runs its own gesture loop, in which a press
 * held for DIAGNOSTICS_HOLD_MILLIS opens diagnostics.
 */
package com.albenia.capi.ui.home

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.albenia.capi.BuildConfig
import com.albenia.capi.R
import com.albenia.capi.data.Registration
import com.albenia.capi.data.UpdateState
import com.albenia.capi.data.local.QueueCounts
import com.albenia.capi.sync.SyncInfo
import com.albenia.capi.ui.BrandLogo
import com.albenia.capi.ui.LabeledValue
import com.albenia.capi.ui.ScreenScaffold
import com.albenia.capi.ui.SectionCard
import com.albenia.capi.ui.UiMessage
import com.albenia.capi.ui.MessageBanner
import java.text.DateFormat
import java.util.Date

@Composable
fun HomeScreen(
    registration: Registration?,
    pending: QueueCounts,
    quarantined: QueueCounts,
    syncInfo: SyncInfo,
    update: UpdateState,
    message: UiMessage?,
    onStartCheckIn: () -> Unit,
    onSyncNow: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onDismissMessage: () -> Unit,
    onForgetActivation: () -> Unit
) {
    ScreenScaffold(title = stringResource(R.string.app_name)) {
        // Branding header.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            BrandLogo(size = 52.dp)
        }

        MessageBanner(message, onDismissMessage)

        StatusBanners(update = update, syncInfo = syncInfo)

        SectionCard {
            // A null registration means the device is not activated. In that case only the
            // not-activated title is shown, so onForgetActivation can be reached only once a
            // registration exists.
            if (registration != null) {
                LabeledValue(
                    label = stringResource(R.string.home_interviewer_label),
                    value = stringResource(
                        R.string.home_interviewer_value,
                        registration.interviewerName,
                        registration.interviewerNumber
                    )
                )
                TextButton(onClick = onForgetActivation, content = ForgetActivationButtonContent)
            } else {
                Text(
                    stringResource(R.string.home_not_activated),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // Primary action.
        Button(
            onClick = onStartCheckIn,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            content = NewCheckinButtonContent
        )

        // Queue + sync status.
        QueueSection(pending = pending, quarantined = quarantined, syncInfo = syncInfo, onSyncNow = onSyncNow)

        // Version label. Holding it for 5 seconds opens diagnostics.
        VersionLabel(
            onOpenDiagnostics = onOpenDiagnostics,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
    }
}

/**
 * Shows the version name and code. Only a press that is still down after DIAGNOSTICS_HOLD_MILLIS
 * gives haptic feedback and calls onOpenDiagnostics, and a shorter tap does nothing.
 */
@Composable
fun VersionLabel(onOpenDiagnostics: () -> Unit, modifier: Modifier = Modifier) {
    val haptics = LocalHapticFeedback.current
    // The pointerInput(Unit) coroutine is not restarted on recomposition. Reading the callback
    // through this state means it calls the latest onOpenDiagnostics rather than the one captured
    // at first composition.
    val open by rememberUpdatedState(onOpenDiagnostics)
    Text(
        text = stringResource(R.string.home_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
        modifier = modifier.pointerInput(Unit) {
            awaitEachGesture {
                // With requireUnconsumed set to false, the hold is still timed when another
                // handler has already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                // Null means the pointer was still held when the timeout elapsed.
                val ended = withTimeoutOrNull(DIAGNOSTICS_HOLD_MILLIS) {
                    waitForUpOrCancellation()
                    true
                }
                if (ended == null) {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    // This fires while the finger is still down. awaitEachGesture waits for every
                    // pointer to lift before starting the next round, so holding longer does not
                    // trigger it again.
                    open()
                }
            }
        }.padding(8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
fun QueueSection(
    pending: QueueCounts,
    quarantined: QueueCounts,
    syncInfo: SyncInfo,
    onSyncNow: () -> Unit
) {
    SectionCard(title = stringResource(R.string.sync_title)) {
        // Any pending item, for example a total of 3, switches the line to the tertiary colour. A
        // total of 0 uses the normal surface colour.
        Text(
            stringResource(R.string.sync_pending, pending.total),
            style = MaterialTheme.typography.titleLarge,
            color = if (pending.total > 0) MaterialTheme.colorScheme.tertiary
                    else MaterialTheme.colorScheme.onSurface
        )
        // The quarantined line is shown only when its total is positive, so a count of zero takes
        // no space.
        if (quarantined.total > 0) {
            Text(
                stringResource(R.string.sync_quarantined, quarantined.total),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The line is left out while lastSuccessMillis is null. Otherwise it is formatted with the
        // short date and time styles of the default locale.
        syncInfo.lastSuccessMillis?.let {
            Text(
                stringResource(R.string.sync_last_success, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it))),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The button is disabled while a sync is running, so it cannot start a second one, and its
        // label switches to the running text.
        OutlinedButton(
            onClick = onSyncNow,
            enabled = !syncInfo.running,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                if (syncInfo.running) stringResource(R.string.sync_running)
                else stringResource(R.string.sync_now)
            )
        }
    }
}

/**
 * The hold time is in milliseconds and is passed straight to withTimeoutOrNull in VersionLabel.
 */
private const val DIAGNOSTICS_HOLD_MILLIS = 5_000L
