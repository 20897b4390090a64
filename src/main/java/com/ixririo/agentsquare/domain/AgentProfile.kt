package com.ixririo.agentsquare.domain

/** Bio sections and posts of an agent. */
data class AgentProfile(
    val bio: List<BioSection> = emptyList(),
    val posts: List<ProfilePost> = emptyList(),
)
