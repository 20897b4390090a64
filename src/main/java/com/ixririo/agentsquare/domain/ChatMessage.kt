/*
 * One chat line with its speaker and text; isError defaults to false.
 */
package com.ixririo.agentsquare.domain

data class ChatMessage(
    val id: String,
    val speaker: Speaker,
    val text: String,
    val isError: Boolean = false,
)
