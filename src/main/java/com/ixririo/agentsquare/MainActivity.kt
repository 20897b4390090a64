/*
 * Builds the Compose UI: a remembered settings store supplies the starting theme, and navigation
 * reports theme changes that update state and recompose the themed tree.
 */
package com.ixririo.agentsquare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ixririo.agentsquare.data.SettingsStore
import com.ixririo.agentsquare.ui.nav.AppNav
import com.ixririo.agentsquare.ui.theme.AgentSquareTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val store = remember { SettingsStore(applicationContext) }
            // The stored theme is read only on first composition; after that, the remembered state
            // alone drives the theme.
            var theme by remember { mutableStateOf(store.loadTheme()) }
            AgentSquareTheme(theme = theme) {
                AppNav(onThemeChange = { theme = it })
            }
        }
    }
}
