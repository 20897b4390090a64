package com.ixririo.agentsquare.domain

import java.time.Instant

/** Manifest of one distilled agent. */
data class AgentMeta(
    val id: String,
    val displayName: String,
    val tagline: String,
    val avatar: String,
    val distilledAt: Instant,
    val version: Int,
    val skillPath: String,
    val presets: List<String>,
    val highlights: List<String> = emptyList(),
)
