/*
 * Hosts the app's Compose UI: on creation it turns on edge-to-edge drawing, then renders CapiApp
 * inside the theme and a full-screen background surface, passing it the activity's view model.
 */
package com.albenia.capi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.albenia.capi.ui.AppViewModel
import com.albenia.capi.ui.CapiApp
import com.albenia.capi.ui.theme.BestResponseCAPITheme

class MainActivity : ComponentActivity() {

    /**
     * Created lazily on first access and kept across configuration changes such as rotation, so UI
     * state survives activity recreation.
     */
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark status-bar style with a transparent scrim; the navigation bar keeps its default style.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        setContent {
            BestResponseCAPITheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The same view model instance is handed down, so every screen shares its
                    // state.
                    CapiApp(viewModel)
                }
            }
        }
    }
}
