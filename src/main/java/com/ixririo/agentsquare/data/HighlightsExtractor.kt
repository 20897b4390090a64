package com.ixririo.agentsquare.data

/** Takes an agent's highlights from its SKILL.md when meta.json names none. */
object HighlightsExtractor {
    private val bullet = Regex("""^\s*[-*+]\s+(.+)$""")

    /** The first [max] bullet items of the markdown, without emphasis markers; blank items are skipped. */
    fun fromSkill(markdown: String, max: Int = 5): List<String> =
        markdown.lineSequence()
            .mapNotNull { bullet.find(it)?.groupValues?.get(1) }
            .map { it.replace("**", "").replace("`", "").trim() }
            .filter { it.isNotEmpty() }
            .take(max)
            .toList()
}
