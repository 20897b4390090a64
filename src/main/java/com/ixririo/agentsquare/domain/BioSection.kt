package com.ixririo.agentsquare.domain

/** One titled section of an agent's bio. */
data class BioSection(
    val title: String,
    val body: String,
)
