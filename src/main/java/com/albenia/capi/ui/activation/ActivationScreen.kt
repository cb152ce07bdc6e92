/*
 * Collects an activation code from the operator and passes it to the caller through onActivate.
 * The screen keeps only the typed code itself, while the in-flight flag and any banner message
 * arrive as parameters. Each edit is cleaned to a single line, uppercased and capped at twelve
 * characters before it is stored. The button and the keyboard Done action both fire only when the
 * code is complete and no request is running.
 */
package com.albenia.capi.ui.activation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.albenia.capi.R
import com.albenia.capi.data.OperatorText
import com.albenia.capi.ui.ScreenScaffold
import com.albenia.capi.ui.UiMessage
import com.albenia.capi.ui.BrandLogo
import com.albenia.capi.ui.SectionCard
import com.albenia.capi.ui.MessageBanner

/** True once the code holds at least eight letters or digits. */
private fun looksComplete(code: String): Boolean =
    code.count { it.isLetterOrDigit() } >= 8

/**
 * Activation code entry.
 *
 * While the activation request is in flight the form is disabled so the operator cannot start a
 * second request.
 */
@Composable
fun ActivationScreen(
    activating: Boolean,
    message: UiMessage?,
    onActivate: (String) -> Unit,
    onDismissMessage: () -> Unit,
) {
    // rememberSaveable keeps the typed code across configuration changes, and it starts empty so
    // activation is initially disabled.
    var code by rememberSaveable { mutableStateOf("") }
    // This is recomputed on every recomposition, for example "AB-CD-EF-GH" has eight letters or
    // digits and counts as complete, while "ABC-123" has six and does not. Separators still count
    // toward the twelve-character cap.
    val canActivate = looksComplete(code) && !activating

    ScreenScaffold(title = stringResource(R.string.app_name)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 32.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.Center,
        ) { BrandLogo(size = 64.dp) }

        // Dismissal is handed back to the caller, which owns the message state.
        MessageBanner(message = message, onDismiss = onDismissMessage)

        SectionCard(title = stringResource(R.string.activation_title)) {
            Text(
                stringResource(R.string.activation_intro),
                style = MaterialTheme.typography.bodyMedium,
            )

            // Truncation runs last, so the cap of twelve applies to the text after single-line
            // cleanup and uppercasing.
            OutlinedTextField(
                value = code,
                onValueChange = {
                    val cleaned = OperatorText.singleLine(it).uppercase()
                    code = OperatorText.truncate(cleaned, 12)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !activating,
                textStyle = MaterialTheme.typography.titleLarge,
                label = { Text(stringResource(R.string.activation_code_label)) },
                placeholder = { Text(stringResource(R.string.activation_code_hint)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (canActivate) onActivate(code) }),
                singleLine = true,
            )

            // onClick needs no check of its own, since enabled is canActivate. While a request
            // runs, the label switches to the busy text.
            Button(
                onClick = { onActivate(code) },
                enabled = canActivate,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) { Text(stringResource(if (activating) R.string.activation_busy else R.string.activation_activate)) }

            // This hint is shown in every state, below the button.
            Text(
                stringResource(R.string.activation_needs_internet),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
