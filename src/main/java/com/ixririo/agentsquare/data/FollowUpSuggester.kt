package com.ixririo.agentsquare.data

import org.json.JSONArray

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

/**
 * Parse the model's raw text into up to 8 short follow-up questions.
 *
 * Accepts:
 * - a bare JSON array,
 * - JSON wrapped in markdown code fences (```json ... ``` or ``` ... ```).
 *
 * Returns empty list when the text is not a JSON array; the caller decides
 * whether to retry.
 */
internal fun parseFollowUps(raw: String): List<String> {
    var text = raw.trim()
    if (text.isEmpty()) return emptyList()

    // Strip markdown fences if present.
    if (text.startsWith("```")) {
        text = text.removePrefix("```")
        val firstNl = text.indexOf('\n')
        if (firstNl >= 0) {
            val maybeLang = text.substring(0, firstNl).trim()
            // The opening fence line is dropped only when it is blank or one alphanumeric word
            // such as json. Otherwise that text is kept as content.
            if (maybeLang.isEmpty() || maybeLang.all { it.isLetterOrDigit() }) {
                text = text.substring(firstNl + 1)
            }
        }
        // When there is no closing fence, everything after the opening fence is parsed.
        val fenceEnd = text.lastIndexOf("```")
        if (fenceEnd >= 0) text = text.substring(0, fenceEnd)
        text = text.trim()
    }

    // Any parse failure, including a JSON object in place of an array, yields an empty list.
    return try {
        val arr = JSONArray(text)
        buildList {
            for (i in 0 until arr.length()) {
                // optString turns non-string elements into their text. Blank entries are skipped
                // before the cap of 8 is applied.
                val s = arr.optString(i, "").trim()
                if (s.isNotEmpty()) add(s)
            }
        }.take(8)
    } catch (_: Exception) {
        emptyList()
    }
}
