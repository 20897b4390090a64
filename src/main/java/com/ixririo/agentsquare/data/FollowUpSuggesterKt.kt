@file:JvmName("FollowUpSuggesterKt")

package com.ixririo.agentsquare.data

import org.json.JSONArray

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
