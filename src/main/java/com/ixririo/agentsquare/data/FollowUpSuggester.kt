package com.ixririo.agentsquare.data

/**
 * After the agent replies, ask the model for 8 short follow-up suggestions that the
 * USER might want to ask next. Persists nothing; returns in-memory values.
 */
class FollowUpSuggester(
    private val api: ChatApiClient = ChatApiClient(),
) {

    /**
     * Returns an empty list when the request fails or fewer than 3 suggestions parse. Otherwise it
     * returns 3 to 8 items, because parseFollowUps caps the list at 8.
     */
    suspend fun suggest(
        settings: ApiSettings,
        agentDisplayName: String,
        lastReply: String,
    ): List<String> {
        val systemPrompt = buildString {
            append("You generate short follow-up chat suggestions for the user talking to ")
            append(agentDisplayName)
            append(". ")
            // The reply must be a bare JSON array, the only shape parseFollowUps reads besides a
            // fenced one.
            append("Reply with ONLY a JSON array of exactly 8 short follow-up questions in the user's language. ")
            append("No markdown fences, no explanation, no numbering outside the JSON strings.")
        }
        val userPrompt = buildString {
            append("Agent just replied:\n\"\"\"\n")
            // Trimming keeps stray whitespace out of the triple-quote block that wraps the reply.
            append(lastReply.trim())
            append("\n\"\"\"\nPropose 8 concise follow-up questions the user might ask next.")
        }
        val content = api.complete(settings, systemPrompt, userPrompt).getOrNull()
            ?: // A failed request yields no suggestions.
            return emptyList()
        val items = parseFollowUps(content)
        // Fewer than 3 usable suggestions counts as none.
        return if (items.size >= 3) items else emptyList()
    }
}
