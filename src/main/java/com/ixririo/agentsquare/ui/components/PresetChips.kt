/*
 * Renders preset strings as full-width chips that hand the tapped string back through onClick,
 * with an optional refresh button above them, all inside a short scrollable column.
 */
package com.ixririo.agentsquare.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Preset chips in a scrollable column with an optional refresh button; shows at most [maxVisible] presets, one per row. */
@Composable
fun PresetChips(
    presets: List<String>,
    enabled: Boolean,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    maxVisible: Int = 3,
    onRefresh: (() -> Unit)? = null,
    refreshing: Boolean = false
) {
    // Negative limits are clamped to zero because take throws on a negative count, so maxVisible =
    // -1 shows no chips; with five presets and the default 3, the first three in list order are
    // shown.
    val visiblePresets = presets.take(maxVisible.coerceAtLeast(0))

    // Capping the height at 120dp and scrolling keeps tall content, such as several three-line
    // labels plus the button, from growing the surrounding layout.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 120.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The button is disabled while refreshing is true, which blocks repeated taps during a
        // reload.
        if (onRefresh != null) {
            IconButton(
                onClick = onRefresh,
                modifier = Modifier.align(Alignment.Start),
                enabled = enabled && !refreshing,
                content = { PresetReloadIcon() }
            )
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            maxItemsInEachRow = 1
        ) {
            // The chips ignore refreshing and follow only enabled, so presets stay tappable while
            // a refresh is running.
            visiblePresets.forEach { preset ->
                AssistChip(
                    onClick = { onClick(preset) },
                    label = {
                        Text(
                            text = preset,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
