package com.ixririo.agentsquare.domain

import java.time.Instant

/** A post on an agent's profile. */
data class ProfilePost(
    val id: String,
    val at: Instant,
    val text: String,
    val tags: List<String> = emptyList(),
)
