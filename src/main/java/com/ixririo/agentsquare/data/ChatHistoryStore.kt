/*
 * Persists one chat transcript per agent as a JSON array file named after the agent id under root.
 * load returns an empty list for rejected ids, missing files or any parse error. save rewrites the
 * whole file through a temporary file and a rename. Ids that could escape root are rejected before
 * any file is touched.
 */
package com.ixririo.agentsquare.data

import com.ixririo.agentsquare.domain.ChatMessage
import com.ixririo.agentsquare.domain.Speaker
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ChatHistoryStore(
    private val root: File
) {

    init {
        root.mkdirs()
    }

    fun load(agentId: String): List<ChatMessage> {
        val file = fileFor(agentId) ?: return emptyList()
        if (!file.isFile) return emptyList()

        // Any failure, including a speaker name that Speaker.valueOf does not recognise, discards
        // the entire file rather than returning the messages parsed so far.
        return runCatching {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val speaker = Speaker.valueOf(o.getString("speaker"))
                    add(
                        ChatMessage(
                            id = o.getString(""),
                            speaker = speaker,
                            text = o.getString("text"),
                            isError = o.optBoolean("isError", false)
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    fun save(agentId: String, messages: List<ChatMessage>) {
        // A rejected id is silently not saved.
        val file = fileFor(agentId) ?: return
        root.mkdirs()

        val arr = JSONArray()
        for (msg in messages) {
            arr.put(
                JSONObject()
                    .put("", msg.id)
                    .put("speaker", msg.speaker.name)
                    .put("text", msg.text)
                    .put("isError", msg.isError)
            )
        }

        // When the rename succeeds, the target holds either the old or the complete new content;
        // if it fails, the target is written directly and the temp file is removed.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(arr.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.writeText(arr.toString(), Charsets.UTF_8)
            tmp.delete()
        }
    }

    private fun fileFor(agentId: String): File? {
        if (!isSafeId(agentId)) return null
        return File(root, "$agentId.json")
    }

    /**
     * Blocks separators and the dot entries so the resulting file always sits directly inside
     * root.
     */
    private fun isSafeId(id: String): Boolean =
        id.isNotBlank() &&
            !id.contains('/') &&
            !id.contains('\\') &&
            id != "." &&
            id != ".."
}
