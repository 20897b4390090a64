/*
 * UI tests of the settings screen and of catalog sync on the Square, on a 411 by 891 dp screen.
 * Settings entered through the screen are checked on a later visit and through a new
 * SettingsStore. The theme choice is checked by drawing the window into a bitmap and reading one
 * background pixel. Sync tests start a local catalog server over the stubs/catalog/packages folder
 * and save its URL through SettingsStore. They then pull the Square down and wait for the sync
 * message and the synced agents.
 */
package com.ixririo.agentsquare.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.ixririo.agentsquare.MainActivity
import com.ixririo.agentsquare.data.AgentPackageLoader
import com.ixririo.agentsquare.data.SettingsStore
import com.ixririo.agentsquare.ui.theme.ChatTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CatalogStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsAndSyncTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun savedSettingsComeBackOnANewVisitAndFromANewStore() {
        rule.onNodeWithContentDescription("设置").performClick()
        field("Base URL").performTextReplacement("http://model.test/v1")
        field("API Key").performTextReplacement("secret")
        field("模型").performTextReplacement("m-1")
        field("Catalog URL").performTextReplacement("http://catalog.test")
        // Choosing 深度 is expected to store the reasoning effort max, as the store check below
        // shows.
        rule.onNodeWithText("深度").performClick()
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithContentDescription("设置").performClick()
        // The API key is checked only through the store, not on screen.
        field("Base URL").assertTextContains("http://model.test/v1")
        field("模型").assertTextContains("m-1")
        rule.onNodeWithText("深度").assertIsSelected()
        val store = SettingsStore(rule.activity)
        assertEquals(listOf("http://model.test/v1", "secret", "m-1", "max"), store.load().let { listOf(it.baseUrl, it.apiKey, it.model, it.reasoningEffort) })
        // The catalog URL has its own load method, apart from the API settings.
        assertEquals("http://catalog.test", store.loadCatalogBaseUrl())
    }

    /**
     * Native graphics mode lets decorView.draw paint real pixels, so the colors can be compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeChoiceChangesTheThemeAtOnce() {
        rule.onNodeWithContentDescription("设置").performClick()
        // The expected ARGB of the default theme's background, before any choice.
        assertEquals(0xFFFAF7F2.toInt(), backgroundPixel())
        rule.onNodeWithText("夜间 · 深色护眼").performClick()
        rule.onNodeWithText("保存").performClick()
        // After saving, the background must change without leaving the screen, and the choice must
        // be stored as Night.
        assertEquals(0xFF0F1016.toInt(), backgroundPixel())
        assertEquals(ChatTheme.Night, SettingsStore(rule.activity).loadTheme())
    }

    /** A pixel of the screen's background, left of the padded content. */
    private fun backgroundPixel(): Int {
        // Lets the recomposition after a click or save finish before drawing.
        rule.waitForIdle()
        var pixel = 0
        // Draws the view hierarchy on the UI thread; the pixel is carried out through the local
        // var.
        rule.runOnUiThread {
            val decor = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            pixel = bitmap.getPixel(2, decor.height / 2)
        }
        return pixel
    }

    /** Pulls the agent pager down, below the top bar, as a finger would. */
    private fun pullTheSquare() = rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }

    @Test
    fun syncAgainstAServedCatalogAddsItsNewAgent() {
        // A relative path, resolved against the directory the tests run in.
        val catalog = CatalogStandIn(File("stubs/catalog/packages")).start()
        try {
            SettingsStore(rule.activity).saveCatalogBaseUrl(catalog.baseUrl)
            pullTheSquare()
            // The sync message is expected to count four agents; 芒格 must then appear, and the card
            // must show the catalog's newer tagline.
            rule.waitForText("已同步 4 个 Agent")
            rule.waitForText("芒格")
            rule.onNodeWithText("价值投资，长期持有（目录新版）").assertExists()
        } finally {
            catalog.stop()
        }
    }

    @Test
    fun anEmptySquareCanStillBePulledToSync() {
        // A broken cached copy of each bundled agent leaves the Square with none to show.
        for (id in AgentPackageLoader.DEFAULT_IDS) {
            // Writes an empty JSON object as meta.json into each bundled agent's cache folder,
            // creating the folder first.
            File(rule.activity.filesDir, "agents/$id").apply { mkdirs() }.resolve("meta.json").writeText("{}")
        }
        // Recreated before a catalog URL is set, so the Square opens empty and does not sync by itself.
        rule.activityRule.scenario.recreate()
        val catalog = CatalogStandIn(File("stubs/catalog/packages")).start()
        try {
            SettingsStore(rule.activity).saveCatalogBaseUrl(catalog.baseUrl)
            // Swipes 300 px down from the centre of the empty-state text rather than through
            // pullTheSquare.
            rule.onNodeWithText("暂无 Agent").performTouchInput { swipeDown(startY = centerY, endY = centerY + 300f) }
            rule.waitForText("已同步")
            rule.waitForText("芒格")
        } finally {
            catalog.stop()
        }
    }

    @Test
    fun failedSyncShowsItsMessageAndKeepsTheList() {
        // Port 1 on localhost has no listener, so the sync fails to connect; the test expects that
        // message and the buffett card kept.
        SettingsStore(rule.activity).saveCatalogBaseUrl("http://localhost:1")
        pullTheSquare()
        rule.waitForText("Failed to connect")
        rule.onNodeWithText("巴菲特").assertExists()
    }
}
