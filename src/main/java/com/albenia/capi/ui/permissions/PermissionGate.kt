/*
 * Renders a permissions screen from a PermissionsUiState and turns taps into callbacks without
 * changing any state itself. PermissionGate lays out an intro text and one card per entry of
 * state.items, each drawn by PermissionRow. It adds a full-width bottom button only while
 * state.requestable is non-empty. PermissionRow picks its marker and status text from item.status,
 * but picks its button from item.action, which is read separately. Every tap on a row passes the
 * whole item to onAction, so the caller decides whether to request the permission or open
 * settings.
 */
package com.albenia.capi.ui.permissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.albenia.capi.R
import com.albenia.capi.ui.ScreenScaffold
import com.albenia.capi.ui.SectionCard

/**
 * Permission overview screen.
 *
 * It renders one [SectionCard] per permission with its rationale and status,
 * plus a request button while it can be asked for, or a button to open the app
 * settings when it has been permanently denied. A bottom button requests all
 * requestable permissions at once.
 */
@Composable
fun PermissionGate(
    state: PermissionsUiState,
    onAction: (PermissionUiItem) -> Unit,
    onRequestAll: () -> Unit,
) {
    ScreenScaffold(
        title = stringResource(R.string.permissions_title),
        bottomBar = if (state.requestable.isNotEmpty()) {
            {
                Button(onClick = onRequestAll, modifier = Modifier.fillMaxWidth().height(52.dp), content = grantAllButtonLabel)
            }
        } else {
            // A null bar, not an empty lambda, makes the scaffold leave the bottom area out when
            // state.requestable is an empty list.
            null
        },
    ) {
        Text(
            stringResource(R.string.permissions_intro),
            style = MaterialTheme.typography.bodyLarge,
        )
        // Cards follow the order of state.items, and each item gets its own card even if it is
        // already granted.
        state.items.forEach { item ->
            SectionCard {
                PermissionRow(item, onAction)
            }
        }
    }
}

@Composable
private fun PermissionRow(item: PermissionUiItem, onAction: (PermissionUiItem) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Because this when is used as a value, it must cover every PermissionStatus, so a new
            // status needs a branch here and in statusRes below.
            val marker = when (item.status) {
                PermissionStatus.GRANTED -> "✓"
                PermissionStatus.DENIED_CAN_ASK -> "○"
                PermissionStatus.DENIED_PERMANENTLY -> "✕"
            }
            Text(marker, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(item.spec.label),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        val statusRes = when (item.status) {
            PermissionStatus.GRANTED -> R.string.permission_status_granted
            PermissionStatus.DENIED_CAN_ASK -> R.string.permission_status_can_ask
            PermissionStatus.DENIED_PERMANENTLY -> R.string.permission_status_denied
        }
        Text(stringResource(statusRes), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(item.spec.rationale), style = MaterialTheme.typography.bodySmall)

        // The button depends only on item.action, not on item.status, so a row's status text and
        // its button come from separate fields; NONE draws no button.
        when (item.action) {
            PermissionAction.REQUEST -> Button(
                onClick = { onAction(item) },
                modifier = Modifier.fillMaxWidth(),
                content = grantButtonLabel,
            )
            PermissionAction.OPEN_APP_SETTINGS -> {
                OutlinedButton(
                    onClick = { onAction(item) },
                    modifier = Modifier.fillMaxWidth(),
                    content = openSettingsButtonLabel,
                )
                // The resolved settingsHint string is passed as a format argument into the
                // permission_settings_hint template, so the template holds the shared wording and
                // each spec supplies only its part.
                Text(
                    stringResource(R.string.permission_settings_hint, stringResource(item.spec.settingsHint)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            PermissionAction.NONE -> {}
        }
    }
}
