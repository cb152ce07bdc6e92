/*
 * Renders a read-only diagnostics screen from state passed in by the caller, grouped into four
 * cards: server reachability, device identity and app version, queue counts with sync history, and
 * clock readings. The only actions it raises are onCheckServer, from the button, and onBack. All
 * timestamps share one DateFormat built during composition, and absent values show a dash.
 * ServerStatus turns the ServerCheck state into a spinner or symbol plus a message, and Line draws
 * each label and value pair.
 */
package com.albenia.capi.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.albenia.capi.BuildConfig
import com.albenia.capi.R
import com.albenia.capi.data.Registration
import com.albenia.capi.data.UpdateState
import com.albenia.capi.data.local.QueueCounts
import com.albenia.capi.sync.SyncInfo
import com.albenia.capi.time.ClockReading
import com.albenia.capi.ui.ScreenScaffold
import com.albenia.capi.ui.SectionCard
import java.text.DateFormat
import java.util.Date

/**
 * Limited diagnostics: server reachability check, device identity + revocation, app version,
 * queue counts, last sync success and last failure, and the clock state and offset.
 */
@Composable
fun DiagnosticsScreen(
    registration: Registration?,
    pending: QueueCounts,
    quarantined: QueueCounts,
    sync: SyncInfo,
    update: UpdateState,
    clock: ClockReading,
    anchorOffsetMillis: Long?,
    serverCheck: ServerCheck,
    onCheckServer: () -> Unit,
    onBack: () -> Unit,
) {
    // Routes the system back gesture to the same onBack that the scaffold's back action uses.
    BackHandler(onBack = onBack)
    // Short date with medium time, in the default locale and time zone; rebuilt on each
    // recomposition and shared by every timestamp below and by ServerStatus.
    val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)

    ScreenScaffold(title = stringResource(R.string.diagnostics_title), onBack = onBack) {
        SectionCard(title = stringResource(R.string.diagnostics_server)) {
            ServerStatus(serverCheck, time)
            // Disabled while serverCheck is Checking, so this button cannot call onCheckServer
            // again until that state changes.
            OutlinedButton(
                onClick = onCheckServer,
                enabled = serverCheck != ServerCheck.Checking,
                content = DiagnosticsRetryButtonContent,
            )
        }

        SectionCard(title = stringResource(R.string.diagnostics_device)) {
            Line(R.string.diagnostics_app, "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            // Shown as deviceId • interviewerName (interviewerNumber), or a dash when there is no
            // registration.
            Line(
                R.string.diagnostics_device,
                registration?.let { "${it.deviceId} • ${it.interviewerName} (${it.interviewerNumber})" } ?: "–",
            )
            Line(
                R.string.diagnostics_state,
                stringResource(if (sync.revoked) R.string.diagnostics_revoked else R.string.diagnostics_active),
            )
            // The update row is left out entirely unless an update is required.
            if (update.required) {
                Line(R.string.diagnostics_update, stringResource(R.string.update_required))
            }
        }

        SectionCard(title = stringResource(R.string.diagnostics_queue)) {
            Line(R.string.diagnostics_pending, formatCounts(pending))
            Line(R.string.diagnostics_quarantined, formatCounts(quarantined))
            Line(R.string.diagnostics_last_success, sync.lastSuccessMillis?.let { time.format(Date(it)) } ?: "–")
            // Each part falls back on its own: endpoint to empty text, status and code to a dash.
            // The whole row is a dash when no error timestamp exists, even if the other error
            // fields are set.
            Line(
                R.string.diagnostics_last_error,
                sync.lastErrorMillis?.let { millis ->
                    time.format(Date(millis)) +
                        " • ${sync.lastErrorEndpoint ?: ""}" +
                        " • ${sync.lastErrorStatus ?: "–"}" +
                        " • ${sync.lastErrorCode ?: "–"}"
                } ?: "–",
            )
        }

        SectionCard(title = stringResource(R.string.diagnostics_time)) {
            // Shows the unverified label whenever the clock reading has no trusted time.
            Line(
                R.string.diagnostics_server_clock,
                clock.trustedMillis?.let { time.format(Date(it)) }
                    ?: stringResource(R.string.diagnostics_unverified),
            )
            Line(R.string.diagnostics_device_time, time.format(Date(clock.deviceMillis)))
            // Integer division truncates toward zero, so 1999 ms shows as "1 s" and -1500 ms as
            // "-1 s".
            Line(
                R.string.diagnostics_offset,
                anchorOffsetMillis?.let { "${it / 1000} s" } ?: "–",
            )
            Line(
                R.string.diagnostics_auto_time,
                stringResource(if (clock.autoTime) R.string.diagnostics_on else R.string.diagnostics_off),
            )
            Line(R.string.diagnostics_zone, clock.timeZone)
        }
    }
}

@Composable
private fun ServerStatus(check: ServerCheck, time: DateFormat) {
    // Only Reached counts as success; it picks the check mark and the primary colour.
    val reached = check is ServerCheck.Reached
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small spinner stands in for the symbol while a check runs.
        if (check == ServerCheck.Checking) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(
                text = if (reached) "✓" else "✕",
                color = if (reached) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // Used as an expression without else, so the compiler requires every ServerCheck case to
        // be handled here. ServerError shows its status code, or a dash when the status is null.
        val text = when (check) {
            ServerCheck.Checking -> stringResource(R.string.diagnostics_server_checking)
            is ServerCheck.Reached -> stringResource(
                R.string.diagnostics_server_ok,
                time.format(Date(check.atMillis)),
            )
            ServerCheck.NoConnection -> stringResource(R.string.diagnostics_server_offline)
            is ServerCheck.ServerError -> stringResource(
                R.string.diagnostics_server_error,
                check.status?.toString() ?: "–",
            )
            ServerCheck.NotConfigured -> stringResource(R.string.diagnostics_server_not_configured)
        }
        Text(
            text = text,
            color = if (reached || check == ServerCheck.Checking) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.error
            },
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Total first, then the parts in a fixed order: check-in ends / interviews / photos / events. For
 * example, total 7 with 1, 2, 3 and 1 gives "7 (1 / 2 / 3 / 1)". The total is taken as given, not
 * summed here.
 */
private fun formatCounts(counts: QueueCounts): String =
    "${counts.total} (${counts.checkInEnds} / ${counts.interviews} / ${counts.photos} / ${counts.events})"

/**
 * Stacks a muted label, resolved from a string resource, above the value, which is shown exactly
 * as passed.
 */
@Composable
private fun Line(labelRes: Int, value: String) {
    Column {
        Text(
            text = stringResource(labelRes),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}
