package com.albenia.capi.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A message to show: a string resource and its format arguments. The view model
 * names it; the screen resolves it in the language the device is set to.
 */
data class UiMessage(
    val text: Int,
    val args: List<Any> = emptyList(),
    val isError: Boolean = false,
    /** A warning that must stand out from the others in a list, such as a mock location. */
    val strong: Boolean = false,
)

/** The message's text in the device's language, with its arguments filled in. */
@Composable
fun UiMessage.resolve(): String = stringResource(text, *args.toTypedArray())

/** The message in a coloured strip with an OK button that dismisses it; nothing when null. */
@Composable
fun MessageBanner(message: UiMessage?, onDismiss: () -> Unit) {
    if (message == null) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (message.isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
        contentColor = if (message.isError) {
            MaterialTheme.colorScheme.onErrorContainer
        } else {
            MaterialTheme.colorScheme.onSecondaryContainer
        },
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(message.resolve(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onDismiss, content = ComposableSingletonsUiMessage.okLabel)
        }
    }
}
