/*
 * Holds parsed Markdown as blocks: headings with a level, list items, code bodies, or paragraphs.
 */
package com.ixririo.agentsquare.ui.components

sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class ListItem(val text: String) : MdBlock()
    data class Code(val body: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
}
