/*
 * UI tests of the Square on a 411 by 891 dp screen: the pager of bundled agents, the refresh of a
 * card's topics, and the profile a card opens. Topic checks compare which of the six known buffett
 * hooks are shown before and after a refresh.
 */
package com.ixririo.agentsquare.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.ixririo.agentsquare.MainActivity
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SquareTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * All six hooks, of which the card is expected to show three at a time.
     */
    private val buffettHooks = listOf("现金堆成山，是在等什么？", "AI 公司值这么多钱吗？", "普通人的最佳选择？", "好生意的秘密", "他也会看走眼", "谁来接班？")

    private fun shownBuffettHooks() = buffettHooks.filterNot { rule.hasNoText(it) }.toSet()

    @Test
    fun startShowsTheSquareWithTheThreeBundledAgents() {
        rule.onNodeWithText("Agent 广场").assertIsDisplayed()
        for (name in listOf("巴菲特", "马斯克", "孙宇晨")) {
            rule.onNodeWithText(name).assertIsDisplayed()
            // A left swipe on the root pages to the next agent, so each name is checked on its own
            // page.
            rule.onRoot().performTouchInput { swipeLeft() }
            rule.waitForIdle()
        }
    }

    @Test
    fun refreshButtonChangesTheCardsTopics() {
        val before = shownBuffettHooks()
        assertTrue(before.size == 3)
        // The first refresh button, scrolled into view before the click.
        rule.onAllNodesWithContentDescription("更换热点").onFirst().performScrollTo().performClick()
        val after = shownBuffettHooks()
        assertTrue(after.size == 3)
        // With six topics, three unseen ones replace the three shown.
        assertTrue(before.intersect(after).isEmpty())
    }

    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun cardTapShowsTheProfileWithItsPostsNewestFirst() {
        rule.onNodeWithText("价值投资，长期持有，能力圈之内做决定").performClick()
        rule.onNodeWithText("经历").assertIsDisplayed()
        // Listed in newest-first order; sorted top positions mean the posts appear in this order
        // from the top of the screen.
        val tops = listOf("感恩节前写信给股东", "市场下跌的日子", "股东大会上又被问到")
            .map { rule.onNodeWithText(it, substring = true).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(tops == tops.sorted())
        // Equal first and last tops would let the sorted check pass trivially, so they must
        // differ.
        assertNotEquals(tops.first(), tops.last())
    }
}
