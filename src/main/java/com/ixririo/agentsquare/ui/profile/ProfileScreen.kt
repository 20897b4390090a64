/*
 * Shows one agent package loaded through AgentPackageLoader. The load runs once per agentId, and
 * any failure is kept as a Result and shown as text instead of crashing. Everything after the
 * header renders in one LazyColumn: highlights, bio sections, then posts in the order the package
 * lists them.
 */
package com.ixririo.agentsquare.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixririo.agentsquare.data.AgentPackageLoader
import com.ixririo.agentsquare.ui.components.AgentAvatar
import com.ixririo.agentsquare.ui.components.FreshnessLabel
import com.ixririo.agentsquare.util.TimeFormat

/** An agent's profile: avatar, name, tagline, freshness, highlights, bio sections and posts, newest first. */
@Composable
fun ProfileScreen(agentId: String, onBack: () -> Unit) {
    // The application context is used so the remembered load does not hold the activity.
    val context = LocalContext.current.applicationContext
    // Loading runs synchronously during composition, keyed on agentId, so it repeats only for a
    // different agent.
    val loadResult = remember(agentId) {
        runCatching { AgentPackageLoader.resolving(context).load(agentId) }
    }
    val pkg = loadResult.getOrNull()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(pkg?.meta?.displayName ?: agentId) },
                navigationIcon = { IconButton(onClick = onBack) { Text("返回") } },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (pkg == null) {
            // Shows the exception's message, or a fixed text when the load gave no package and no
            // message.
            Text(
                loadResult.exceptionOrNull()?.message ?: "Agent 包缺失或已损坏",
                modifier = Modifier.padding(padding).padding(24.dp),
            )
            // Ends the Scaffold content early, so no list is built without a package.
            return@Scaffold
        }
        val meta = pkg.meta
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The avatar row and the freshness label share one lazy item, so they scroll as a
            // unit.
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    AgentAvatar(meta.id, meta.displayName, 72.dp)
                    Column {
                        Text(meta.displayName, style = MaterialTheme.typography.titleLarge)
                        Text(meta.tagline, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                FreshnessLabel(meta.distilledAt)
            }
            // The highlights heading appears only when there is at least one highlight.
            if (meta.highlights.isNotEmpty()) {
                item { SectionTitle("亮点") }
                items(meta.highlights) { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            }
            // Bio sections are always rendered and have no key, so they are identified by
            // position.
            items(pkg.profile.bio) { section ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SectionTitle(section.title)
                    Text(section.body, style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (pkg.profile.posts.isNotEmpty()) {
                item { SectionTitle("动态") }
                // Keyed by post id, so ids must be unique within the list, since LazyColumn
                // rejects duplicate keys.
                items(pkg.profile.posts, key = { it.id }) { post ->
                    Card {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Shown in the device's local time zone through TimeFormat.
                            Text(TimeFormat.formatDistilledAt(post.at), style = MaterialTheme.typography.labelSmall)
                            Text(post.text, style = MaterialTheme.typography.bodyMedium)
                            if (post.tags.isNotEmpty()) {
                                // Tags become one line such as "#a #b", shown only when there is
                                // at least one tag.
                                Text(
                                    post.tags.joinToString(" ") { "#$it" },
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bold titleMedium heading shared by the highlights, bio and posts sections.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}
