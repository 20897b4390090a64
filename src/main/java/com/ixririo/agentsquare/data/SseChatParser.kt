/*
 * Turns a streamed chat/completions response into text fragments. drain splits incoming chunks
 * into complete lines and leaves any partial line in the caller's buffer. deltaContent then takes
 * the first choice's delta content from each data payload.
 */
package com.ixririo.agentsquare.data

import org.json.JSONObject

/**
 * OpenAI 兼容流式（SSE）chat/completions 解析。
 */
object SseChatParser {

    /** 从一行 SSE `data:` JSON 中取出 assistant delta.content。 */
    fun deltaContent(dataPayload: String): String? {
        val trimmed = dataPayload.trim()
        // The [DONE] terminator and blank payloads yield no text. Malformed JSON is also turned
        // into null by the catch below.
        if (trimmed.isEmpty() || trimmed == "[DONE]") return null
        return try {
            val root = JSONObject(trimmed)
            val choices = root.optJSONArray("choices") ?: return null
            if (choices.length() == 0) return null
            val delta = choices.getJSONObject(0).optJSONObject("delta") ?: return null
            if (!delta.has("content") || delta.isNull("content")) return null
            delta.getString("content")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 从累积缓冲中提取所有 `data:` 行并返回 content 片段列表。
     * 每次调用只处理缓冲中已完整的行。
     */
    fun drain(buffer: StringBuilder, incoming: String): List<String> {
        buffer.append(incoming)
        val out = mutableListOf<String>()
        while (true) {
            val newline = buffer.indexOf("\n")
            if (newline < 0) break
            val line = buffer.substring(0, newline)
            // Deleting the consumed line together with its newline leaves any unterminated tail
            // for the next call. A trailing carriage return stays on the line, but the trim in
            // deltaContent removes it.
            buffer.delete(0, newline + 1)
            if (!line.startsWith("data:")) continue
            val payload = line.removePrefix("data:").trimStart()
            val piece = deltaContent(payload) ?: continue
            if (piece.isNotEmpty()) out.add(piece)
        }
        return out
    }
}
