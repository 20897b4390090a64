package com.ixririo.agentsquare.domain

/** An agent with its skill markdown, hot topics and profile. */
data class AgentPackage(
    val meta: AgentMeta,
    val skillMarkdown: String,
    val topics: List<HotTopic>,
    val profile: AgentProfile = AgentProfile(),
)
