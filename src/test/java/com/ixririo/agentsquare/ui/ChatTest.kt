/*
 * UI tests of the chat screen, driven through MainActivity under Robolectric, with a local chat
 * model server started for each test instance and stopped after it. Tests that need a reply first
 * save that server's URL and a key through SettingsStore; without them the settings stay empty and
 * sending fails. Most tests open the buffett chat by tapping the hook of today's first topic and
 * waiting for its scripted turns. Persistence is checked both by leaving and re-entering the chat
 * and by reading ChatHistoryStore files under filesDir/chat directly.
 */
package com.ixririo.agentsquare.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixririo.agentsquare.MainActivity
import com.ixririo.agentsquare.data.AgentPackageLoader
import com.ixririo.agentsquare.data.ApiSettings
import com.ixririo.agentsquare.data.ChatHistoryStore
import com.ixririo.agentsquare.data.HotTopicPicker
import com.ixririo.agentsquare.data.SettingsStore
import com.ixririo.agentsquare.ui.chat.ChatScreen
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ChatModelStandIn

// Robolectric's default screen: with a size qualifier, a text field in a dialog never lets it go idle
// (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Started when the class is constructed; JUnit builds one instance per test, so each test gets
     * its own server on a free port.
     */
    private val model = ChatModelStandIn().start()

    @After fun stopModel() = model.stop()

    /**
     * The key must be non-blank, since the server answers 401 to a request without a bearer key.
     */
    private fun pointSettingsAtTheModel() =
        SettingsStore(rule.activity).save(ApiSettings(baseUrl = model.baseUrl, apiKey = "test-key", model = "stand-in"))

    /** The first of today's topics on Buffett's card. */
    private val topic by lazy {
        // Read lazily, so it is evaluated only inside a test, after the rule has launched the
        // activity.
        val buffett = AgentPackageLoader.resolving(rule.activity).load("buffett")
        HotTopicPicker(buffett.topics, LocalDate.now().toString()).initial(3).first()
    }

    /** Opens Buffett's chat on [topic] and waits for its script to end. */
    private fun openChatFromTopic() {
        rule.onNodeWithText(topic.hook).performClick()
        // Waiting for the last turn makes the later steps run after the script has finished.
        rule.waitForText(topic.script.last().text)
    }

    private fun send(text: String) {
        // The first editable node is taken as the chat input; the dialog test narrows its field by
        // ancestor instead.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
        rule.onNodeWithText("发送").performClick()
    }

    @Test
    fun topicOpensTheChatAndPlaysItsScript() {
        rule.onNodeWithText(topic.hook).performClick()
        for (turn in topic.script) rule.waitForText(turn.text)
    }

    /** How many messages saved in Buffett's chat read exactly [text]. */
    private fun savedCount(text: String) =
        ChatHistoryStore(File(rule.activity.filesDir, "chat")).load("buffett").count { it.text == text }

    @Test
    fun aChatRecreatedMidScriptPlaysTheRestOfItOnce() {
        rule.onNodeWithText(topic.hook).performClick()
        rule.waitForText(topic.script.first().text)
        // Recreated once the first turn shows, so the script is interrupted midway.
        rule.activityRule.scenario.recreate()
        rule.waitForText(topic.script.last().text)
        // Each turn is expected to be saved exactly once, neither lost nor replayed after
        // recreation.
        for (turn in topic.script) assertEquals(turn.text, 1, savedCount(turn.text))
    }

    @Test
    fun sentTextGetsTheStreamedReplyAndBothStayForTheNextVisit() {
        pointSettingsAtTheModel()
        openChatFromTopic()
        send("长期持有的秘诀")
        // This sentence ends the local server's answer, so seeing it means the whole streamed
        // reply has arrived.
        rule.waitForText("没有调用真实模型")
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("价值投资，长期持有，能力圈之内做决定").assertExists()
        openChatFromTopic()
        // After re-entering, both the sent text and the reply must come back from history.
        rule.waitForText("长期持有的秘诀")
        rule.waitForText("没有调用真实模型")
    }

    @Test
    fun aReplyLeftWhileItStreamsIsThereWhenTheChatIsEnteredAgain() {
        // A one-second pause after each six-character piece stretches the reply over several
        // seconds, so Back is pressed while it still streams.
        model.pauseMillis = 1_000
        pointSettingsAtTheModel()
        openChatFromTopic()
        send("长期持有的秘诀")
        rule.waitForText("本地模型替身")
        rule.onNodeWithText("返回").performClick()
        openChatFromTopic()
        rule.waitForText("本地模型替身")
    }

    @Test
    fun withEmptySettingsTheSendFailsAndRetrySendsAgain() {
        openChatFromTopic()
        send("你好")
        rule.waitForText("请先在设置中填写")
        pointSettingsAtTheModel()
        // Retry sends the message again once settings exist, and the reply then arrives.
        rule.onNodeWithText("重试").performClick()
        rule.waitForText("没有调用真实模型")
    }

    @Test
    fun followUpsReplaceTheSuggestions() {
        pointSettingsAtTheModel()
        openChatFromTopic()
        // Before any reply, the topic's title is shown among the suggestions.
        rule.waitForText(topic.title)
        send("你好")
        // The local server's follow-ups are built from eight question forms, and this ending
        // belongs to the first.
        rule.waitForText("是什么意思？")
        // Exact-text check: the title is gone once follow-ups replace the suggestions.
        assertTrue(rule.hasNoText(topic.title))
    }

    @Test
    fun customTopicDialogSendsItsTextAsACustomTopic() {
        pointSettingsAtTheModel()
        openChatFromTopic()
        rule.onNodeWithText("自定主题").performClick()
        // The chat input also accepts text, so the field is narrowed to the one inside the dialog.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("聊聊芒格")
        rule.onNodeWithText("开聊").performClick()
        rule.waitForText("【自定主题】")
        rule.waitForText("聊聊芒格")
    }

    @Test
    fun aCustomTopicIsSentOnceThoughTheChatIsLeftAndEnteredAgain() {
        pointSettingsAtTheModel()
        var shown by mutableStateOf(true)
        // Hosted as a navigation destination is: its saved state outlives leaving the composition.
        rule.runOnUiThread {
            rule.activity.setContent {
                val saved = rememberSaveableStateHolder()
                if (shown) saved.SaveableStateProvider("chat") { ChatScreen("buffett", null, "聊聊芒格") {} }
            }
        }
        rule.waitForText("没有调用真实模型")
        // Leaving and entering again must not send the custom topic a second time.
        shown = false
        rule.waitForIdle()
        shown = true
        rule.waitForText("没有调用真实模型")
        // Idle before counting, so a repeated send would already be saved.
        rule.waitForIdle()
        assertEquals(1, savedCount("聊聊芒格"))
    }
}
