/*
 * One scripted line in a hot topic's script, with its speaker and text.
 */
package com.ixririo.agentsquare.domain

data class ScriptTurn(
    val from: Speaker,
    val text: String,
)
