/*
 * Holds the Square's top-bar title and its settings action, whose icon button calls
 * onOpenSettings.
 */
package com.ixririo.agentsquare.ui.square

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun SquareScreenTitle() {
    Text("Agent 广场")
}

/**
 * Only the click is handled here, and the caller decides the navigation.
 */
@Composable
fun SquareScreenActions(onOpenSettings: () -> Unit) {
    IconButton(onClick = onOpenSettings) {
        Icon(Icons.Filled.Settings, contentDescription = "设置")
    }
}
