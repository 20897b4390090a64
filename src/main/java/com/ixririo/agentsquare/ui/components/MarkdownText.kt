/*
 * Renders markdown as Compose UI in two stages: parseMarkdown splits the text line by line into
 * MdBlock values, and MarkdownText draws each block with its own style. Heading, list and
 * paragraph text pass through inline for bold spans, while code block bodies are shown verbatim.
 * Parsing is remembered per text value, so it reruns only when the text changes, for example as a
 * streamed reply grows.
 */
package com.ixririo.agentsquare.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ixririo.agentsquare.ui.theme.LocalBubbleColors

/**
 * Renders the markdown [text] as [MdBlock]s: headings, list items, fenced code blocks on the theme's
 * `codeBg`, and paragraphs with **bold** spans. With [withHorizontalScroll], code blocks scroll sideways
 * instead of wrapping.
 */
@Composable
fun MarkdownText(
    text: String,
    textColor: Color,
    withHorizontalScroll: Boolean,
) {
    // Keyed on text: recompositions with the same string reuse the parsed blocks.
    val blocks = remember(text) { parseMarkdown(text) }
    val bubbles = LocalBubbleColors.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (block in blocks) {
            when (block) {
                is MdBlock.Heading -> Text(
                    text = inline(block.text),
                    color = textColor,
                    style = if (block.level <= 2) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                is MdBlock.ListItem -> Row {
                    Text("• ", color = textColor, style = MaterialTheme.typography.bodyMedium)
                    Text(inline(block.text), color = textColor, style = MaterialTheme.typography.bodyMedium)
                }
                is MdBlock.Code -> {
                    // The code body skips inline, so ** inside a fence stays literal. Without the
                    // flag, long lines wrap inside the block.
                    val scroll = if (withHorizontalScroll) Modifier.horizontalScroll(rememberScrollState()) else Modifier
                    Text(
                        text = block.body,
                        color = textColor,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(bubbles.codeBg)
                            .then(scroll)
                            .padding(8.dp),
                    )
                }
                is MdBlock.Paragraph -> Text(
                    text = inline(block.text),
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Splits markdown into blocks: ``` fences, `#` headings, `-`/`*`/`+` items, blank-line separated paragraphs. */
internal fun parseMarkdown(text: String): List<MdBlock> {
    val blocks = mutableListOf<MdBlock>()
    val paragraph = mutableListOf<String>()
    // Non-null while inside a fence. Lines are collected untrimmed so that code indentation
    // survives.
    var code: MutableList<String>? = null
    fun endParagraph() {
        if (paragraph.isNotEmpty()) blocks.add(MdBlock.Paragraph(paragraph.joinToString("\n")))
        paragraph.clear()
    }
    for (line in text.lines()) {
        // A local copy of code lets the fence branch use it as non-null while code itself is
        // reassigned.
        val open = code
        val trimmed = line.trim()
        when {
            // Inside a fence, any line whose trimmed text starts with ``` closes it. Every other
            // line, even one that looks like a heading or bullet, is kept as code.
            open != null ->
                if (trimmed.startsWith("```")) {
                    blocks.add(MdBlock.Code(open.joinToString("\n")))
                    code = null
                } else {
                    open.add(line)
                }
            // Opening a fence ends the current paragraph. Any language tag after ``` is dropped.
            trimmed.startsWith("```") -> { endParagraph(); code = mutableListOf() }
            // "## Title " gives level 2 and text "Title". Whitespace must follow the hashes, so
            // "#tag" and "####### x" stay paragraph text.
            HEADING.matches(trimmed) -> {
                endParagraph()
                // The !! holds because matches just succeeded on the same string.
                val m = HEADING.find(trimmed)!!
                blocks.add(MdBlock.Heading(m.groupValues[1].length, m.groupValues[2].trim()))
            }
            // Matching runs on the trimmed line, so nested bullets lose their indentation.
            // Numbered items such as "1. x" fall through to paragraphs.
            LIST_ITEM.matches(trimmed) -> { endParagraph(); blocks.add(MdBlock.ListItem(LIST_ITEM.find(trimmed)!!.groupValues[1])) }
            // Consecutive non-blank lines join with "\n" into one paragraph, and a blank line ends
            // it.
            trimmed.isEmpty() -> endParagraph()
            else -> paragraph.add(line)
        }
    }
    // An unclosed fence still shows what followed it, e.g. while a reply is streaming in.
    code?.let { blocks.add(MdBlock.Code(it.joinToString("\n"))) }
    // Flushes a paragraph still open at the end of the text. When a fence was left open, the
    // paragraph had already ended when the fence began, so block order is kept.
    endParagraph()
    return blocks
}

private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
private val LIST_ITEM = Regex("""^[-*+]\s+(.*)$""")

/** `**bold**` spans; the rest stays as it is. */
private fun inline(text: String): AnnotatedString = buildAnnotatedString {
    // Splitting on ** puts the text between markers at odd indices: "a **b** c" gives ["a ", "b",
    // " c"], with "b" bold. An unpaired "a **b" bolds "b" to the end, and the markers never show.
    text.split("**").forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part)
    }
}
