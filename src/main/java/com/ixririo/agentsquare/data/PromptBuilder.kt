package com.ixririo.agentsquare.data

/**
 * Builds the system prompt that embeds an agent's SKILL.md, and the user prompt.
 */
object PromptBuilder {

    /**
     * Compose the system prompt for a given agent.
     *
     * @param agentDisplayName display name of the agent
     * @param skillMarkdown raw `SKILL.md` contents
     * @param maxChars character budget for the whole prompt; the embedded skill body
     *   gets what the fixed text leaves over. Defaults to 12 000
     */
    fun systemPrompt(
        agentDisplayName: String,
        skillMarkdown: String,
        maxChars: Int = 12_000,
    ): String {
        val builder = StringBuilder()
        builder.append("你正在扮演「").append(agentDisplayName).append(" 的 Agent」。对话的另一方是「Robin 的 Agent」。").append('\n')
        builder.append("Robin 的 Agent 代表真人 Robin 向你提问与交流；你必须始终以 ")
            .append(agentDisplayName).append(" 的口吻与思维框架回答，绝不能扮演 Robin。").append('\n')
        builder.append('\n')
        builder.append("以下是你的蒸馏 Skill（女娲产物）。严格按其中的表达 DNA、心智模型、决策启发式、反模式与诚实边界行事。").append('\n')
        builder.append("对实时热点：若你没有联网检索能力，必须诚实说明依据公开信息的截止，不要假装刚刚发生的事。").append('\n')
        builder.append("回复要有趣味与钩子，劲爆直击核心，避免百科腔。").append('\n')
        builder.append('\n')
        builder.append("----- SKILL START -----").append('\n')
        // The prefix is captured before the skill so its length can drive the budget.
        val prefix = builder.toString()
        val suffix = "\n----- SKILL END -----"
        // Example: maxChars 12000, a 300-char prefix and the 22-char suffix leave 11678 chars for
        // the skill. When the fixed text exceeds maxChars, the budget is 0.
        val skillBudget = (maxChars - prefix.length - suffix.length).coerceAtLeast(0)
        val skill = truncateKeepingHonesty(skillMarkdown, skillBudget)
        return prefix + skill + suffix
    }

    /**
     * Compose the user prompt. When [asCustomTopic] is true the text is prefixed as a
     * user-initiated topic.
     */
    fun userPrompt(text: String, asCustomTopic: Boolean = false): String =
        if (asCustomTopic) "【自定主题】请结合你的人物框架，就以下主题开聊（Robin 的 Agent 发起）：\n$text"
        else text

    private fun truncateKeepingHonesty(skill: String, maxChars: Int): String {
        // A skill that fits is embedded unchanged.
        if (skill.length <= maxChars) return skill
        // Keep everything from the last 诚实边界 heading on, and fill the rest with the head of the skill.
        val honestyIdx = skill.lastIndexOf("## 诚实边界")
        // The last heading is used, and everything after it is kept, including any later sections.
        val honesty = if (honestyIdx >= 0) skill.substring(honestyIdx) else ""
        val marker = "\n\n…(截断)…\n\n"
        // Example: budget 11678, an 800-char honesty section and the 10-char marker leave a
        // 10868-char head. When the section alone fills the budget, the head is empty and the
        // result exceeds maxChars.
        val budget = (maxChars - honesty.length - marker.length).coerceAtLeast(0)
        val head = skill.take(budget)
        return head + marker + honesty
    }
}
