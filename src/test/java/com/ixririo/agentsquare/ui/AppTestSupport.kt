package com.ixririo.agentsquare.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode

/** Waits until a node whose text contains [text] exists, e.g. after a delayed script turn or a reply. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil(timeoutMs) {
    val matcher = hasText(text, substring = true)
    onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() ||
        // A chat row below the visible ones is only composed once the list is scrolled to it; only a vertical
        // list is scrolled, never the Square's agent pager, which would page away from the agent shown.
        runCatching { onNode(verticalList).performScrollToNode(matcher) }.isSuccess
}

private val verticalList = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** True when no node's text is exactly [text]. */
fun ComposeTestRule.hasNoText(text: String) =
    onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
