/*
 * Holds connection and preference settings; the companion turns stored strings into supported
 * reasoning and theme ids, with defaults when nothing usable is saved.
 */
package com.ixririo.agentsquare.data

import com.ixririo.agentsquare.ui.theme.ChatTheme

data class ApiSettings(
  val baseUrl: String,
  val apiKey: String,
  val model: String,
  /** Thinking intensity: low, high, or max */
  val reasoningEffort: String = DEFAULT_REASONING_EFFORT,
  val theme: String = ChatTheme.DEFAULT.id,
) {
  companion object {
    const val DEFAULT_REASONING_EFFORT = "low"

    val REASONING_OPTIONS =
      listOf(
        "low" to "简单",
        "high" to "高",
        "max" to "深度",
      )

    val THEME_OPTIONS = ChatTheme.OPTIONS.map { it.id to it.label }

    /**
     * Trims the saved value first, so " deep " becomes "max" and "medium" becomes "high"; null or
     * unrecognised values fall back to "low".
     */
    fun migrateReasoningEffort(saved: String?): String =
      when (saved?.trim()) {
        "low" -> "low"
        "high", "medium" -> "high"
        "max", "deep", "深度" -> "max"
        else -> DEFAULT_REASONING_EFFORT
      }

    fun migrateTheme(saved: String?): String = ChatTheme.migrate(saved).id
  }
}
