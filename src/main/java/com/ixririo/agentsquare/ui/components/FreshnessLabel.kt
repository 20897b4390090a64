/*
 * Renders a display-only chip that joins the formatted last-distilled time with its freshness
 * label.
 */
package com.ixririo.agentsquare.ui.components

import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixririo.agentsquare.domain.Freshness
import com.ixririo.agentsquare.util.TimeFormat
import java.time.Instant

@Composable
fun FreshnessLabel(distilledAt: Instant) {
    val time = TimeFormat.formatDistilledAt(distilledAt)
    val fresh = Freshness.label(distilledAt)
    // AssistChip requires an onClick, so it gets an empty one, and enabled = false makes the chip
    // ignore taps.
    AssistChip(
        onClick = { },
        label = { Text("上次蒸馏 $time · $fresh") },
        enabled = false,
    )
}
