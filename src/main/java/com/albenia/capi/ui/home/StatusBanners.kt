/*
 * Shows up to two banners: one about an app update and one about a revoked device. Both can appear
 * together, each checked on its own. A required update takes priority over an available one,
 * choosing both the error colours and the required text. The private Banner helper draws each
 * banner as a full-width surface, with a title and an action slot beneath it.
 */
package com.albenia.capi.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.albenia.capi.R
import com.albenia.capi.data.UpdateState
import com.albenia.capi.sync.SyncInfo

/**
 * The banners for the app's standing: an update that is required or available (with a download
 * button when the policy names the file, otherwise a note to ask the coordinator), and a revoked
 * device.
 */
@Composable
fun StatusBanners(update: UpdateState, syncInfo: SyncInfo) {
    if (update.required || update.available) {
        // Copying the URL into a local val lets the null check below smart-cast it to non-null
        // inside the click lambda.
        val url = update.apkUrl
        // A CompositionLocal can only be read during composition, so the handler is captured here
        // and then used from the onClick callback.
        val uriHandler = LocalUriHandler.current
        Banner(
            text = stringResource(if (update.required) R.string.update_required else R.string.update_available),
            isError = update.required,
            action = if (url != null) {
                { Button(onClick = { uriHandler.openUri(url) }, content = UpdateDownloadButtonContent) }
            } else {
                { Text(stringResource(R.string.update_ask_coordinator), style = MaterialTheme.typography.bodySmall) }
            },
        )
    }
    if (syncInfo.revoked) {
        Banner(text = stringResource(R.string.refusal_device_revoked), isError = true)
    }
}

/**
 * Error banners use the error container colours, and every other banner uses the tertiary
 * container pair.
 */
@Composable
private fun Banner(text: String, isError: Boolean, action: @Composable () -> Unit = EmptyBannerContent) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = if (isError) {
            MaterialTheme.colorScheme.onErrorContainer
        } else {
            MaterialTheme.colorScheme.onTertiaryContainer
        },
    ) {
        // The 8.dp spacing separates the title from whatever the action slot draws.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, style = MaterialTheme.typography.titleSmall)
            // The action comes after the title, so the download button or coordinator note always
            // sits below the banner text.
            action()
        }
    }
}
