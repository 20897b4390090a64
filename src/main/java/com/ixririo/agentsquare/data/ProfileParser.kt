package com.ixririo.agentsquare.data

import com.ixririo.agentsquare.domain.AgentProfile
import com.ixririo.agentsquare.domain.BioSection
import com.ixririo.agentsquare.domain.ProfilePost
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tolerant parser for an agent's `profile.json`.
 *
 * Any malformed file degrades to `AgentProfile()` rather than crashing the viewer.
 */
object ProfileParser {

    /**
     * Parse the top-level JSON into an [AgentProfile].
     *
     * @return a finished `AgentProfile` with `posts` sorted newest-first.
     */
    fun parse(raw: String): AgentProfile {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return AgentProfile()
        return try {
            val root = JSONObject(trimmed)
            val bio = parseBio(root)
            // The sort is stable, so posts with equal timestamps keep their file order.
            val posts = parsePosts(root).sortedByDescending { it.at }
            AgentProfile(bio = bio, posts = posts)
        } catch (_: Exception) {
            AgentProfile()
        }
    }

    /**
     * Merge the `overlay` profile into the `base` profile.
     *
     * For every post id:
     * - `overlay.at >= base.at` → overlay wins
     * - otherwise               → base wins
     *
     * `bio` is taken wholesale from `overlay` when `overlay.bio` is non-empty,
     * otherwise from `base`.
     *
     * @param base the base agent profile
     * @param overlay the profile whose newer or equally dated posts replace those of `base`
     */
    fun merge(base: AgentProfile, overlay: AgentProfile): AgentProfile {
        // The bio is replaced as a whole. Sections are never combined.
        val bio = if (overlay.bio.isNotEmpty()) overlay.bio else base.bio
        // Insertion order is base posts first, then new overlay ids. It only breaks ties between
        // equal timestamps after the stable sort.
        val byId = LinkedHashMap<String, ProfilePost>()
        // When base holds duplicate ids, the later entry wins whatever its timestamp.
        for (p in base.posts) byId[p.id] = p
        for (p in overlay.posts) {
            val existing = byId[p.id]
            // Using >= means overlay wins ties. A post with the same id and the same timestamp
            // takes the overlay version.
            if (existing == null || p.at >= existing.at) {
                byId[p.id] = p
            }
        }
        val posts = byId.values.sortedByDescending { it.at }
        return AgentProfile(bio = bio, posts = posts)
    }

    private fun parseBio(root: JSONObject): List<BioSection> {
        val arr: JSONArray = root.optJSONArray("bio") ?: return emptyList()
        val list = mutableListOf<BioSection>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = o.optString("title", "").trim()
            val body = o.optString("body", "").trim()
            // A section with only a title or only a body is kept.
            if (title.isEmpty() && body.isEmpty()) continue
            list.add(BioSection(title, body))
        }
        return list
    }

    private fun parsePosts(root: JSONObject): List<ProfilePost> {
        val arr: JSONArray = root.optJSONArray("posts") ?: return emptyList()
        val list = mutableListOf<ProfilePost>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "").trim()
            // Text is not trimmed and may be empty.
            val text = o.optString("text", "")
            val atRaw = o.optString("at", "").trim()
            if (id.isEmpty() || atRaw.isEmpty()) continue
            val at = try {
                // OffsetDateTime.parse needs an ISO-8601 timestamp with an offset. A value without
                // one throws, and the post is skipped.
                OffsetDateTime.parse(atRaw).toInstant()
            } catch (_: Exception) {
                continue
            }
            val tagsArr = o.optJSONArray("tags")
            val tags = mutableListOf<String>()
            if (tagsArr != null) {
                for (j in 0 until tagsArr.length()) {
                    val t = tagsArr.optString(j, "").trim()
                    if (t.isNotEmpty()) tags.add(t)
                }
            }
            list.add(ProfilePost(id = id, at = at, text = text, tags = tags))
        }
        return list
    }
}
