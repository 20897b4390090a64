package com.ixririo.agentsquare.data

import android.content.Context
import com.ixririo.agentsquare.domain.AgentMeta
import com.ixririo.agentsquare.domain.AgentPackage
import com.ixririo.agentsquare.domain.AgentProfile
import com.ixririo.agentsquare.domain.HotTopic
import com.ixririo.agentsquare.domain.ScriptTurn
import com.ixririo.agentsquare.domain.Speaker
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * Reads agent packages: agents/<id>/meta.json, SKILL.md, hot_topics.json and
 * an optional profile.json. A package that fails to parse is skipped with a
 * log instead of failing the whole load. All access goes through an injected
 * opener.
 */
class AgentPackageLoader(
    private val open: (path: String) -> InputStream,
    private val listIds: () -> List<String>,
) {
    /**
     * With this constructor, ids always come from DEFAULT_IDS.
     */
    constructor(open: (path: String) -> InputStream) : this(open, { DEFAULT_IDS })

    /**
     * Any throwable from load, including missing files, bad JSON and failed require checks, drops
     * only that id. Surviving packages keep the listIds order.
     */
    fun loadAll(): List<AgentPackage> = listIds().mapNotNull { id ->
        runCatching { load(id) }.onFailure {
            System.err.println("AgentPackageLoader: skipping bad package '$id': ${it.message}")
        }.getOrNull()
    }

    fun load(id: String): AgentPackage {
        val metaJson = open("agents/$id/meta.json").bufferedReader().use { it.readText() }
        val skill = open("agents/$id/SKILL.md").bufferedReader().use { it.readText() }
        val topics = open("agents/$id/hot_topics.json").bufferedReader().use { it.readText() }
        // The three files above are required, so a missing one throws before the profile is read.
        // Only profile.json may be absent.
        val profile = loadProfile(id)
        return AgentPackage(parseMeta(metaJson, skill), skill, parseTopics(topics), profile)
    }

    // A package without a readable profile.json must not fail — fall back to
    // the default profile.
    private fun loadProfile(id: String): AgentProfile = try {
        val json = open("agents/$id/profile.json").bufferedReader().use { it.readText() }
        ProfileParser.parse(json)
    } catch (e: IOException) {
        AgentProfile()
    }

    /**
     * distilled_at must carry an offset for OffsetDateTime.parse. A timestamp without one throws
     * and the package is skipped.
     */
    private fun parseMeta(raw: String, skillMarkdown: String): AgentMeta {
        val o = JSONObject(raw)
        val presetsArr = o.getJSONArray("presets")
        val presets = (0 until presetsArr.length()).map { presetsArr.getString(it) }
        // Fewer than five presets rejects the package, for example four entries throws
        // IllegalArgumentException.
        require(presets.size >= 5) { "presets must be >=5 for ${o.getString("id")}" }
        // highlights is optional: blank entries are dropped, and when the key
        // is missing or yields nothing, highlights are extracted from the
        // skill markdown instead.
        val hl = o.optJSONArray("highlights")
        val fromModel = buildList {
            for (i in 0 until (hl?.length() ?: 0)) hl?.optString(i, "")?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
        }
        // Model highlights win only if at least one entry is non-blank after trimming. Otherwise
        // the skill markdown is the source.
        val highlights = if (fromModel.isNotEmpty()) fromModel else HighlightsExtractor.fromSkill(skillMarkdown)
        return AgentMeta(
            id = o.getString("id"),
            displayName = o.getString("displayName"),
            tagline = o.getString("tagline"),
            avatar = o.getString("avatar"),
            distilledAt = OffsetDateTime.parse(o.getString("distilled_at")).toInstant(),
            version = o.getInt("version"),
            skillPath = o.getString("skill_path"),
            presets = presets,
            highlights = highlights,
        )
    }

    private fun parseTopics(raw: String): List<HotTopic> {
        val arr = JSONObject(raw).getJSONArray("topics")
        return (0 until arr.length()).map { i ->
            val t = arr.getJSONObject(i)
            val script = t.getJSONArray("script")
            val turns = (0 until script.length()).map { j ->
                val s = script.getJSONObject(j)
                // The speaker match ignores case, so "Zack" and "ZACK" both map to Speaker.ZACK.
                // Any other value throws.
                ScriptTurn(
                    from = when (s.getString("from").lowercase()) {
                        "zack" -> Speaker.ZACK
                        "agent" -> Speaker.AGENT
                        else -> error("Unknown speaker: ${s.getString("from")}")
                    },
                    text = s.getString("text")
                )
            }
            // A script of 3 or 7 turns rejects the whole package, not just that topic.
            require(turns.size in 4..6) { "script length must be 4-6 for ${t.getString("id")}" }
            HotTopic(t.getString("id"), t.getString("title"), t.getString("hook"), turns)
        }
    }

    companion object {
        val DEFAULT_IDS = listOf("sun-yuchen", "buffett", "musk")

        /**
         * Opens each path from the cache first, falling back to assets.
         * ID list = the cache's IDs + asset agents that actually have a
         * meta.json, de-duplicated. Bad-package handling stays in [loadAll]
         * (mapNotNull/runCatching), not here.
         */
        fun resolving(
            context: Context,
            cache: AgentCache = AgentCache(File(context.filesDir, "agents")),
        ): AgentPackageLoader = AgentPackageLoader(
            open = { path -> cache.openAgentsPath(path) ?: context.assets.open(path) },
            listIds = {
                val assetIds = (context.assets.list("agents") ?: emptyArray())
                    .filter { runCatching { context.assets.open("agents/$it/meta.json").close() }.isSuccess }
                (cache.listIds() + assetIds).distinct()
            },
        )
    }
}
