/*
 * Merges trimmed hot-topic titles and preset phrases into one list of at most limit distinct,
 * non-empty strings.
 */
package com.ixririo.agentsquare.data

import com.ixririo.agentsquare.domain.HotTopic

/** 将热榜话题与用户预设合并、去重为用户可见的建议泡泡列表。 */
object SuggestionBubbleBuilder {

    fun build(
        topics: List<HotTopic>,
        presets: List<String>,
        limit: Int = 8,
    ): List<String> {
        // The insertion-ordered set keeps topics ahead of presets, so a preset that exactly
        // matches a topic title is dropped.
        val out = linkedSetOf<String>()
        for (t in topics) {
            t.title.trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
        }
        for (p in presets) {
            p.trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
        }
        return out.take(limit)
    }
}
