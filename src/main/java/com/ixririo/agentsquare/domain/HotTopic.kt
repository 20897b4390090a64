package com.ixririo.agentsquare.domain

/** One hot topic of an agent, with its scripted turns. */
data class HotTopic(
    val id: String,
    val title: String,
    val hook: String,
    val script: List<ScriptTurn>,
)
