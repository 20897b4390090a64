/*
 * Shows hot topics as a horizontally scrolling row of suggestion chips, each showing its topic's
 * hook, followed by a refresh button. One shared infinite transition drives every chip's pulsing
 * scale. Each chip's animation is offset by its index, so the chips pulse out of step rather than
 * together. Tapping a chip passes that topic to onTopicClick, and the button calls onRefresh.
 */
package com.ixririo.agentsquare.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import com.ixririo.agentsquare.domain.HotTopic

@Composable
fun HotTopicBubbles(
    topics: List<HotTopic>,
    onTopicClick: (HotTopic) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The transition is remembered, so it survives recompositions, and each animateFloat below
    // adds a child animation to it.
    val infinite = rememberInfiniteTransition(label = "bubbles")
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row can grow wider than its parent and scrolls sideways, and rememberScrollState
        // keeps the scroll offset across recompositions.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each chip grows from 1.0 to 1.06 over 900 ms and then reverses, with its delay set
            // to index times 120 ms; for example, the fourth chip (i = 3) waits 360 ms.
            topics.forEachIndexed { i, topic ->
                // 每个气泡按序号错开起始延迟
                val scale by infinite.animateFloat(
                    initialValue = 1.0f,
                    targetValue = 1.06f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(durationMillis = 900, delayMillis = i * 120, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "b$i"
                )
                // Modifier.scale only enlarges the drawn chip, so its layout size and the spacing
                // between neighbours stay fixed while it pulses.
                SuggestionChip(
                    onClick = { onTopicClick(topic) },
                    label = { Text(topic.hook) },
                    modifier = Modifier.scale(scale)
                )
            }
            // The refresh button is the last item in the scrolling row, so when there are many
            // topics it can sit off-screen.
            IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "更换热点") }
        }
    }
}
