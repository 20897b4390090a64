package com.ixririo.agentsquare.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Content of the preset chips' refresh button. */
@Composable
fun PresetReloadIcon() {
    Icon(Icons.Filled.Refresh, contentDescription = "换一批")
}
