package com.ixririo.agentsquare

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import com.ixririo.agentsquare.ui.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, not a test (Surefire's default includes skip it): launches MainActivity as
 * the launcher would, prints each screen's text and writes target/preview/screen-N.png. Steps, comma-separated:
 * click:<text or icon description> (scrolled into view first, as a finger would), type:<field label>=<text>
 * (an empty label: the first text field, that of an open dialog if there is one), wait:<text> (scrolling the
 * chat to it), pull (pull to refresh), swipe (next agent).
 *   mvn -q test -Dtest=AppPreview -Dpreview.steps="click:设置"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No width/height qualifier: with one, a dialog holding a text field never gets idle (robolectric#8460).
@Config(qualifiers = "xhdpi")
class AppPreview {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun preview() {
        val steps = System.getProperty("preview.steps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        show(0, "start")
        steps.forEachIndexed { i, step ->
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            when (verb) {
                "click" -> {
                    val node = rule.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true).onFirst()
                    // Outside a scrolling container there is nothing to scroll.
                    runCatching { node.performScrollTo() }
                    node.performClick()
                }
                "type" -> {
                    val label = arg.substringBefore('=')
                    var field = if (label.isEmpty()) hasSetTextAction() else hasSetTextAction() and hasText(label)
                    if (rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()) field = field and hasAnyAncestor(isDialog())
                    rule.onAllNodes(field).onFirst().performTextInput(arg.substringAfter('='))
                }
                "wait" -> rule.waitForText(arg, 20_000)
                "pull" -> rule.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeDown() }
                "swipe" -> rule.onAllNodes(isRoot()).onFirst().performTouchInput { swipeLeft() }
                else -> error("unknown step '$step'")
            }
            show(i + 1, step)
        }
    }

    private fun show(n: Int, title: String) {
        rule.waitForIdle()
        val png = File("target/preview/screen-$n.png")
        capture(png)
        println("==== screen $n after '$title' -> ${png.path}")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { w, root ->
            if (w > 0) println("  -- window ${w + 1} (dialog or popup)")
            printNode(root, 1)
        }
    }

    private fun printNode(node: SemanticsNode, depth: Int) {
        val c = node.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Role)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "field \"$it\"" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "icon:$it" },
        )
        val b = node.boundsInRoot
        // Nodes clipped away (pages off screen) are left out.
        if (parts.isNotEmpty() && b.width > 0f && b.height > 0f) println("  ".repeat(depth) + parts.joinToString(" "))
        node.children.forEach { printNode(it, if (parts.isNotEmpty()) depth + 1 else depth) }
    }

    /** Draws the activity window, then any dialog window over it, into a PNG (Compose's captureToImage()
     *  waits for a frame that Robolectric never commits). */
    private fun capture(file: File) {
        var bitmap: Bitmap? = null
        rule.runOnUiThread {
            val decor = rule.activity.window.decorView
            val b = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(b)
            decor.draw(canvas)
            val wmg = WindowManagerGlobal.getInstance()
            for (view in wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.filter { it !== decor && it.isShown }) {
                canvas.drawColor(android.graphics.Color.argb(96, 0, 0, 0))
                canvas.save()
                canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            bitmap = b
        }
        file.absoluteFile.parentFile!!.mkdirs()
        file.outputStream().use { bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
