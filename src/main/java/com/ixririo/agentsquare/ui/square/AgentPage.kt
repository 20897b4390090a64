package com.ixririo.agentsquare.ui.square

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixririo.agentsquare.data.HotTopicPicker
import com.ixririo.agentsquare.domain.AgentPackage
import com.ixririo.agentsquare.ui.components.AgentAvatar
import com.ixririo.agentsquare.ui.components.AgentCard
import java.time.LocalDate

/**
 * One agent on the Square: its avatar and card with three of its hot topics for the day. A topic opens
 * the chat on it ([onChat] with agent and topic id), the card opens the profile ([onInfo]).
 */
@Composable
fun AgentPage(
    agent: AgentPackage,
    onChat: (String, String) -> Unit,
    onInfo: (String) -> Unit,
) {
    val picker = remember(agent) { HotTopicPicker(agent.topics, LocalDate.now().toString()) }
    // initial() needs a pool: a package without topics shows none.
    var topics by remember(agent) {
        mutableStateOf(if (agent.topics.isEmpty()) emptyList() else picker.initial(3))
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        AgentAvatar(agent.meta.id, agent.meta.displayName, 96.dp)
        AgentCard(
            pkg = agent,
            topics = topics,
            onOpenProfile = { onInfo(agent.meta.id) },
            onTopicClick = { onChat(agent.meta.id, it.id) },
            onRefreshTopics = { topics = picker.refresh(topics, 3) },
        )
    }
}
