/*
 * Draws one agent package as a full-width tappable card with its display name, tagline, a
 * freshness label from its distilled time and a row of hot-topic bubbles. Taps and refresh
 * requests go straight to the caller's callbacks, and the card keeps no state of its own.
 */
package com.ixririo.agentsquare.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixririo.agentsquare.domain.AgentPackage
import com.ixririo.agentsquare.domain.HotTopic

@Composable
fun AgentCard(
    pkg: AgentPackage,
    topics: List<HotTopic>,
    onOpenProfile: () -> Unit,
    onTopicClick: (HotTopic) -> Unit,
    onRefreshTopics: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so any padding it sets sits outside the tappable area,
    // which calls onOpenProfile.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenProfile),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        // The 16dp inner padding and 8dp gap apply between each of the four children.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(pkg.meta.displayName, style = MaterialTheme.typography.titleLarge)
            Text(pkg.meta.tagline, style = MaterialTheme.typography.bodyMedium)
            FreshnessLabel(pkg.meta.distilledAt)

            // Arguments are passed by position, so their order must match the parameter order of
            // HotTopicBubbles.
            HotTopicBubbles(
                topics,
                onTopicClick,
                onRefreshTopics,
            )
        }
    }
}
