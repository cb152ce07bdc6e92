/*
 * Gives every screen the same frame: a top bar, a content column that scrolls, and an optional bar
 * fixed below it. The bars come from Material3's Scaffold, and the padding Scaffold reports is
 * applied to the content so nothing is drawn beneath a bar. Default actions and the back icon come
 * from shared singletons, so no new lambda is made on each recomposition.
 */
package com.albenia.capi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The frame of a screen: a top bar with the title, a back arrow when [onBack] is given and the
 * [actions]; the [content] in a scrolling column; and, when given, a [bottomBar] that stays below
 * the scrolling part.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsScreenScaffold.emptyActions,
    bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Inside the content column, Scaffold's padding is applied before verticalScroll, so the space
    // reserved for the bars stays outside the scrolling part. The 16.dp padding comes after
    // verticalScroll, so it scrolls along with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (onBack != null) IconButton(onClick = onBack, content = ComposableSingletonsScreenScaffold.backIcon)
                },
                actions = actions,
            )
        },
        bottomBar = {
            if (bottomBar != null) {
                // Tonal elevation sets the bottom bar apart from the content that scrolls above
                // it.
                Surface(tonalElevation = 3.dp) {
                    // navigationBarsPadding keeps the bar's buttons above the system navigation
                    // bar.
                    Column(
                        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = bottomBar,
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
