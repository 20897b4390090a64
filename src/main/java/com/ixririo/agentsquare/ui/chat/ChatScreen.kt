/*
 * Shows a chat with one agent: it loads the agent's package, shows an error page if that fails,
 * and otherwise shows the message list, the suggestion chips and the input row. Messages live in a
 * state list that is filled from ChatHistoryStore and saved back whenever a turn is added or
 * finishes. Each send runs sendZack, which streams the reply token by token into one agent message
 * and then asks FollowUpSuggester for new chips. On entry, effects add a greeting to an empty
 * history, play a chosen topic's script, or send a custom topic once. isSending locks the input
 * while a send runs, and leaving the screen cancels that send.
 */
package com.ixririo.agentsquare.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixririo.agentsquare.chat.AutoDialoguePlayer
import com.ixririo.agentsquare.data.AgentPackageLoader
import com.ixririo.agentsquare.data.ChatApiClient
import com.ixririo.agentsquare.data.ChatHistoryStore
import com.ixririo.agentsquare.data.FollowUpSuggester
import com.ixririo.agentsquare.data.PromptBuilder
import com.ixririo.agentsquare.data.SettingsStore
import com.ixririo.agentsquare.data.SuggestionBubbleBuilder
import com.ixririo.agentsquare.domain.AgentPackage
import com.ixririo.agentsquare.domain.ChatMessage
import com.ixririo.agentsquare.domain.Speaker
import com.ixririo.agentsquare.ui.components.ChatBubble
import com.ixririo.agentsquare.ui.components.PresetChips
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@Composable
fun ChatScreen(
    agentId: String,
    topicId: String?,
    customTopic: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The load runs during composition only once per agentId, and runCatching turns a thrown load
    // error into a failed Result that can be shown below.
    val loadResult = remember(agentId) {
        runCatching { AgentPackageLoader.resolving(context.applicationContext).load(agentId) }
    }
    // This is null both when the load threw and when it returned null, and either case leads to
    // the error page.
    val agentPackage = loadResult.getOrNull()

    // The error page keeps a back action in the top bar and in the body, so the user can always
    // leave.
    if (agentPackage == null) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = onBack) { Text("返回") }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.92f),
                    ),
                )
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            ) {
                Text("无法打开聊天", style = MaterialTheme.typography.titleMedium)
                // Shows the loader's exception message when there is one, and otherwise a fixed
                // text, which also covers a null package with no exception.
                Text(
                    loadResult.exceptionOrNull()?.message ?: "Agent 包缺失或已损坏",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = onBack) { Text("返回") }
            }
        }
        // Returning here keeps ChatContent from being composed without a package.
        return
    }

    // Only reached with a non-null package, so ChatContent can use pkg without null checks.
    ChatContent(
        pkg = agentPackage,
        topicId = topicId,
        customTopic = customTopic,
        onBack = onBack,
    )
}

@Composable
private fun ChatContent(
    pkg: AgentPackage,
    topicId: String?,
    customTopic: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val agentId = pkg.meta.id
    // These helpers are remembered without keys, so each composition reuses the same instances for
    // the life of the screen.
    val settingsStore = remember { SettingsStore(context.applicationContext) }
    val historyStore = remember {
        // The history files sit under the app's files directory in the "chat" subfolder, and every
        // agent's history goes through this one store.
        ChatHistoryStore(File(context.applicationContext.filesDir, "chat"))
    }
    val chatApi = remember { ChatApiClient() }
    val scope = rememberCoroutineScope()
    // The list is read from disk once per agentId. Because it is a snapshot state list, every add
    // or replace below recomposes the LazyColumn.
    val messages = remember(agentId) {
        mutableStateListOf<ChatMessage>().apply { addAll(historyStore.load(agentId)) }
    }
    var draft by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    var awaitingFirstToken by remember { mutableStateOf(false) }
    var showCustomTopicDialog by remember { mutableStateOf(false) }
    var customTopicDraft by remember { mutableStateOf("") }
    // lastZackText and lastAsCustomTopic keep the last non-empty text and its mode, so retry can
    // resend it exactly.
    var lastZackText by remember { mutableStateOf<String?>(null) }
    var lastAsCustomTopic by remember { mutableStateOf(false) }
    // Holds only the most recent send's Job, so that onDispose can cancel it.
    var sendJob by remember { mutableStateOf<Job?>(null) }

    // Moves the topics whose id matches topicId to the front and keeps the rest in order. For
    // example, topics a, b, c with topicId "b" give b, a, c. With no topicId or no match, the
    // package order stays.
    val prioritizedTopics = remember(pkg, topicId) {
        val highlighted = topicId?.let { id -> pkg.topics.filter { it.id == id } }.orEmpty()
        if (highlighted.isNotEmpty()) {
            highlighted + pkg.topics.filter { it.id != topicId }
        } else {
            pkg.topics
        }
    }
    val followUpSuggester = remember { FollowUpSuggester(chatApi) }
    // The pool and its page are keyed on pkg and topicId, so opening a different agent or topic
    // starts again from the built bubbles at page 0.
    var suggestionPool by remember(pkg, topicId) {
        mutableStateOf(
            SuggestionBubbleBuilder.build(prioritizedTopics, pkg.meta.presets, 8),
        )
    }
    var suggestionPage by remember(pkg, topicId) { mutableIntStateOf(0) }
    var suggesting by remember { mutableStateOf(false) }
    // Shows pages of three. A pool of 8 gives pages 0 (items 0 to 2), 1 (3 to 5) and 2 (6 and 7,
    // only two items).
    val visibleSuggestions = remember(suggestionPool, suggestionPage) {
        suggestionPool.drop(suggestionPage * 3).take(3)
    }
    // Saves a copy made with toList, so later edits to the state list do not change what was
    // passed to the store.
    fun persistHistory() {
        historyStore.save(agentId, messages.toList())
    }
    // Leaving the screen cancels the send in flight and saves what the screen holds at once, so the
    // chat opened again shows the reply so far. sendZack's finally still clears the flags and saves
    // the history once the cancelled stream returns.
    DisposableEffect(Unit) {
        onDispose {
            sendJob?.cancel()
            persistHistory()
        }
    }

    // A send records the user turn, streams the agent reply into the list, reports failures as
    // error bubbles, and finally clears the sending flags and saves. Text that is empty after
    // trimming returns before any state changes.
    suspend fun sendZack(text: String, asCustomTopic: Boolean = false) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        lastZackText = trimmed
        lastAsCustomTopic = asCustomTopic
        // The user's message is added and saved before the network call, so it stays in the
        // history even if the request fails or is cancelled.
        messages.add(ChatMessage(id = UUID.randomUUID().toString(), speaker = Speaker.ZACK, text = trimmed))
        persistHistory()
        isSending = true
        awaitingFirstToken = true
        // Stays null until the first token arrives. Its value decides, on both error paths,
        // whether a separate error bubble is added or the partial streamed reply is kept.
        var streamingMessageId: String? = null
        try {
            // Settings are read again for each send, so changes made in settings apply to the next
            // message.
            val settings = settingsStore.load()
            val systemPrompt = PromptBuilder.systemPrompt(
                agentDisplayName = pkg.meta.displayName,
                skillMarkdown = pkg.skillMarkdown,
            )
            val userPrompt = PromptBuilder.userPrompt(trimmed, asCustomTopic = asCustomTopic)
            val reply = chatApi.completeStream(
                settings = settings,
                systemPrompt = systemPrompt,
                userPrompt = userPrompt,
            ) { token ->
                // Each streamed delta is applied to the message list on the main thread.
                runBlocking(Dispatchers.Main.immediate) {
                    awaitingFirstToken = false
                    // The first token creates an empty agent message and stores its id, and every
                    // later token reuses that id.
                    val targetId = streamingMessageId ?: run {
                        val newId = UUID.randomUUID().toString()
                        streamingMessageId = newId
                        messages.add(
                            ChatMessage(id = newId, speaker = Speaker.AGENT, text = ""),
                        )
                        newId
                    }
                    if (streamingMessageId != null) {
                        // The message is looked up by id on each token rather than by a stored
                        // index, and a token is dropped if that message is no longer in the list.
                        val index = messages.indexOfFirst { it.id == targetId }
                        if (index >= 0) {
                            messages[index] = messages[index].copy(
                                text = messages[index].text + token,
                            )
                        }
                    }
                }
            }
            // On a failed result, an error bubble is added only if nothing was streamed, otherwise
            // the partial reply stays as it is. Returning here still runs the finally block below.
            val finalReply = reply.getOrElse { err ->
                if (streamingMessageId == null) {
                    messages.add(
                        ChatMessage(
                            id = UUID.randomUUID().toString(),
                            speaker = Speaker.AGENT,
                            text = err.message ?: "发送失败",
                            isError = true,
                        ),
                    )
                }
                return
            }
            // With no tokens and a blank final reply, the agent turn becomes an error bubble
            // instead of an empty message.
            if (finalReply.isBlank() && streamingMessageId == null) {
                messages.add(
                    ChatMessage(
                        id = UUID.randomUUID().toString(),
                        speaker = Speaker.AGENT,
                        text = "空回复",
                        isError = true,
                    ),
                )
            } else {
                // When the reply was streamed, the text collected in the list is used, and
                // finalReply only if that message has gone. Without streaming, the final reply is
                // added as one message.
                val doneText = if (streamingMessageId != null) {
                    messages.firstOrNull { it.id == streamingMessageId }?.text ?: finalReply
                } else {
                    finalReply.also { reply ->
                        if (reply.isNotBlank()) {
                            messages.add(
                                ChatMessage(
                                    id = UUID.randomUUID().toString(),
                                    speaker = Speaker.AGENT,
                                    text = reply,
                                ),
                            )
                        }
                    }
                }
                if (doneText.isNotBlank()) {
                    // Suggestions are fetched in their own coroutine, so this send ends and the
                    // input unlocks without waiting for them. An empty result keeps the current
                    // chips.
                    scope.launch {
                        suggesting = true
                        try {
                            val followUps = followUpSuggester.suggest(
                                settings = settings,
                                agentDisplayName = pkg.meta.displayName,
                                lastReply = doneText,
                            )
                            if (followUps.isNotEmpty()) {
                                suggestionPool = followUps
                                suggestionPage = 0
                            }
                        } finally {
                            suggesting = false
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine. Without
            // this, the catch below would turn it into an error bubble.
            throw e
        } catch (e: Exception) {
            // Thrown errors follow the same rule as a failed result: an error bubble appears only
            // when no reply text was streamed.
            if (streamingMessageId == null) {
                messages.add(
                    ChatMessage(
                        id = UUID.randomUUID().toString(),
                        speaker = Speaker.AGENT,
                        text = e.message ?: "发送失败",
                        isError = true,
                    ),
                )
            }
        } finally {
            // Runs on success, failure, early return and cancellation, so the input never stays
            // locked and the final streamed text is saved.
            isSending = false
            awaitingFirstToken = false
            persistHistory()
        }
    }

    // Every send from the UI goes through here, so sendJob always refers to the latest send.
    fun launchSend(text: String, asCustomTopic: Boolean = false) {
        sendJob = scope.launch { sendZack(text, asCustomTopic) }
    }

    LaunchedEffect(agentId) {
        // The greeting is added only to an empty history and saved at once, so reopening this
        // agent's chat does not add it again.
        if (messages.isEmpty()) {
            messages.add(
                ChatMessage(
                    id = UUID.randomUUID().toString(),
                    speaker = Speaker.ZACK,
                    text = "我是 Milo，Agent 聊一聊里的我。想跟你（${pkg.meta.displayName}）聊聊——点下面气泡，或直接打字。",
                ),
            )
            persistHistory()
        }
    }

    // Saved with the screen's state, so a screen recreated by rotation or entered again from the
    // back stack goes on with the turns still to play instead of playing the script again.
    var scriptTurnsPlayed by rememberSaveable(agentId, topicId) { mutableIntStateOf(0) }
    LaunchedEffect(agentId, topicId) {
        // A chat opened from a hot topic plays that topic's script into the chat, turn by turn.
        val topic = pkg.topics.firstOrNull { it.id == topicId } ?: return@LaunchedEffect
        // Only the turns not yet played are passed in. Each turn is saved and counted as it is
        // shown, so a stop midway resumes at the next turn.
        AutoDialoguePlayer().play(topic.script.drop(scriptTurnsPlayed)) { turn ->
            messages.add(ChatMessage(id = UUID.randomUUID().toString(), speaker = turn.from, text = turn.text))
            persistHistory()
            scriptTurnsPlayed++
        }
    }

    // Saved with the screen's state like the script's progress, so recreating the screen or
    // entering it again does not send the custom topic a second time.
    var customTopicSent by rememberSaveable(agentId, customTopic) { mutableStateOf(false) }
    LaunchedEffect(agentId, customTopic) {
        // A chat opened with a topicId plays that script, so a custom topic passed at the same
        // time is ignored. Blank topics are never sent.
        if (customTopicSent || customTopic.isNullOrBlank() || !topicId.isNullOrBlank()) return@LaunchedEffect
        // The flag is set before launching, so the effect running again cannot send the same topic
        // twice.
        customTopicSent = true
        launchSend(customTopic, asCustomTopic = true)
    }

    // All input controls use this one flag, so none of them can start a send while another is
    // running.
    val inputLocked = isSending

    // Sends the last user text again in its original mode, which adds a new user bubble. It does
    // nothing while a send runs or before anything was sent.
    fun retryLastZack() {
        val text = lastZackText ?: return
        if (inputLocked) return
        launchSend(text, lastAsCustomTopic)
    }

    if (showCustomTopicDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isSending) {
                    showCustomTopicDialog = false
                }
            },
            title = {},
            text = {
                OutlinedTextField(
                    value = customTopicDraft,
                    onValueChange = { customTopicDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {},
                    minLines = 2,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCustomTopicDialog = false
                        val topic = customTopicDraft
                        customTopicDraft = ""
                        launchSend(topic, asCustomTopic = true)
                    },
                    enabled = !inputLocked && customTopicDraft.isNotBlank(),
                ) { Text("开聊") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showCustomTopicDialog = false },
                    enabled = !isSending,
                ) { Text("取消") }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(pkg.meta.displayName) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("返回") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.92f),
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying on message id lets each token's copy replace its item in place instead of
                // adding a new one.
                items(messages, key = { it.id }) { message ->
                    ChatBubble(
                        message = message,
                        agentId = agentId,
                        agentDisplayName = pkg.meta.displayName,
                        onRetry = { retryLastZack() },
                    )
                }
                // The spinner shows only from the start of a send until the first token or the end
                // of the send.
                if (awaitingFirstToken) {
                    item { CircularProgressIndicator() }
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                PresetChips(
                    presets = visibleSuggestions,
                    enabled = !inputLocked,
                    onClick = { text -> launchSend(text) },
                    maxVisible = 3,
                    onRefresh = {
                        if (!inputLocked) {
                            // Goes to the next page while one exists. With a pool of 8 on page 2,
                            // nextPage is 3 and 9 is not below 8, so the pool is rebuilt.
                            val nextPage = suggestionPage + 1
                            if (nextPage * 3 < suggestionPool.size) {
                                suggestionPage = nextPage
                            } else {
                                // Only the newest agent message that is not an error is used as
                                // the basis for new suggestions.
                                val lastReply = messages
                                    .lastOrNull { it.speaker == Speaker.AGENT && !it.isError }
                                    ?.text
                                // With no usable agent reply, the pool is rebuilt from the topics
                                // and presets and starts again at page 0.
                                if (lastReply.isNullOrBlank()) {
                                    suggestionPool = SuggestionBubbleBuilder.build(prioritizedTopics, pkg.meta.presets, 8)
                                    suggestionPage = 0
                                } else {
                                    // Otherwise new follow-ups are fetched from that reply, and
                                    // the current pool stays if none come back.
                                    scope.launch {
                                        suggesting = true
                                        try {
                                            val followUps = followUpSuggester.suggest(
                                                settings = settingsStore.load(),
                                                agentDisplayName = pkg.meta.displayName,
                                                lastReply = lastReply,
                                            )
                                            if (followUps.isNotEmpty()) {
                                                suggestionPool = followUps
                                                suggestionPage = 0
                                            }
                                        } finally {
                                            suggesting = false
                                        }
                                    }
                                }
                            }
                        }
                    },
                    refreshing = suggesting,
                )
                // Opens the dialog with an empty draft every time.
                TextButton(
                    onClick = {
                        customTopicDraft = ""
                        showCustomTopicDialog = true
                    },
                    enabled = !inputLocked,
                ) { Text("自定主题") }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { if (!inputLocked) draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = {},
                    enabled = !inputLocked,
                    singleLine = true,
                )
                // The draft is cleared before sending, so a whitespace-only draft is cleared and
                // sendZack then drops it without sending anything.
                IconButton(
                    onClick = {
                        val text = draft
                        draft = ""
                        launchSend(text)
                    },
                    enabled = !inputLocked,
                ) { Text("发送") }
            }
        }
    }
}
