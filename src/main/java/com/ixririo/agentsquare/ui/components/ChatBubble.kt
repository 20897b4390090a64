/*
 * Renders one chat message as a full-width row. The speaker check picks the alignment, the corner
 * shape and which side gets an avatar. A `when` then builds a surface modifier for error, own or
 * assistant messages. That modifier is chained into a width-capped column, which shows either
 * plain error text with an optional retry button or a markdown body. `ChatBubble` and
 * `ZackLetterAvatar` both read colors from `LocalBubbleColors`, so the letter avatar uses the same
 * `user` and `onUser` colors as the own bubble.
 */
package com.ixririo.agentsquare.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixririo.agentsquare.domain.ChatMessage
import com.ixririo.agentsquare.domain.Speaker
import com.ixririo.agentsquare.ui.theme.LocalBubbleColors

/**
 * 消息气泡（发送方突出 + assistant 左侧头像 + 错误态）：
 *
 * - 自己（user）靠右：渐变圆角气泡（`userEnd` → `user` 底 + `onUser` 字）+ 右侧字母头像；
 * - 助手（assistant）靠左：圆角气泡（`assistant` 底 + `assistantBorder` 描边）+ 左侧 agent 头像；
 * - 错误消息：错误底色 + 描边，显示 "错误" 标题、正文和可选的重试按钮。
 *
 * 非错误消息的正文走 [MarkdownText]。
 */
@Composable
fun ChatBubble(
    message: ChatMessage,
    agentId: String,
    agentDisplayName: String,
    onRetry: (() -> Unit)? = null,
) {
    // Only `Speaker.ZACK` counts as own. Every other speaker value gets the left-aligned assistant
    // layout, shape and avatar.
    val isOwn = message.speaker == Speaker.ZACK
    val bubbles = LocalBubbleColors.current
    // 紧凑气泡形状
    //   - 自己右端的小尾巴 → bottomEnd = 5.dp。
    //   - 助手左端的小尾巴 → bottomStart = 5.dp。
    val ownShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 5.dp, bottomStart = 18.dp)
    val assistantShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 5.dp)

    // `Arrangement.End` packs the bubble and the trailing avatar against the right edge for own
    // messages. `Alignment.Bottom` keeps the 28dp avatar level with the bubble's bottom edge, next
    // to the 5dp tail corner.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // assistant 左侧 agent 头像。
        if (!isOwn) {
            // Emitted before the bubble column, so it lands to the bubble's left.
            AgentAvatar(agentId, agentDisplayName, 28.dp)
        }

        // — 气泡 —
        // 共用 shadow + clip；自己的消息额外用主色阴影和渐变底。
        val bubbleShape = if (isOwn) ownShape else assistantShape
        // Branches are checked top down, so an own message with `isError` gets error colors but
        // keeps `ownShape`, right alignment and the letter avatar.
        val bubbleSurface = when {
            // 错误优先级最高——盖掉自己/assistant 的底。
            message.isError ->
                Modifier
                    .shadow(elevation = 2.dp, shape = bubbleShape)
                    .clip(bubbleShape)
                    .background(bubbles.errorBg)
                    .border(
                        width = 1.dp,
                        color = bubbles.onError.copy(alpha = 0.35f),
                        shape = bubbleShape,
                    )
            // 自己：渐变填色 + 主色阴影。
            isOwn ->
                Modifier
                    .shadow(
                        elevation = 6.dp,
                        shape = bubbleShape,
                        ambientColor = bubbles.user.copy(alpha = 0.22f),
                    )
                    .clip(bubbleShape)
                    .background(brush = Brush.linearGradient(listOf(bubbles.userEnd, bubbles.user)))
            // assistant：纯色底 + 1dp 描边。
            else ->
                Modifier
                    .shadow(elevation = 3.dp, shape = bubbleShape)
                    .clip(bubbleShape)
                    .background(bubbles.assistant)
                    .border(
                        width = 1.dp,
                        color = bubbles.assistantBorder,
                        shape = bubbleShape,
                    )
        }
        // Modifier order matters here. The first 8dp padding is a gap outside the bubble, and
        // `widthIn` caps what remains at 320dp. The surface is drawn next, so the 14dp/10dp
        // padding falls inside the background. For example, a long message's bubble is at most
        // 320dp wide with up to 292dp for text, and the Row slot is 336dp.
        Column(
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .widthIn(max = 320.dp)
                .then(bubbleSurface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Error bodies go through plain `Text`, not `MarkdownText`, so any markdown syntax in
            // them shows as typed.
            if (message.isError) {
                Text(
                    text = "错误",
                    style = MaterialTheme.typography.labelSmall,
                    color = bubbles.onError,
                )
                Text(
                    text = message.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = bubbles.onError,
                )
                // Without a callback, the error bubble shows only the title and the body.
                if (onRetry != null) {
                    TextButton(onClick = onRetry) { Text("重试") }
                }
            } else {
                // `isOwn` doubles as `withHorizontalScroll`, so only user-sent bodies request
                // horizontal scrolling. Text color switches between `onUser` and `onAssistant` to
                // match the bubble background.
                MarkdownText(
                    text = message.text,
                    textColor = if (isOwn) bubbles.onUser else bubbles.onAssistant,
                    withHorizontalScroll = isOwn,
                )
            }
        }

        // — 发送方突出：右侧发送方头像 —
        // 与左侧 AgentAvatar 同尺寸，成镜像对称。
        if (isOwn) {
            // Emitted after the column, so it is the rightmost child of the Row.
            ZackLetterAvatar()
        }
    }
}

/**
 * 发送方头像——圆形底 + 字母 "Z"，尺寸与左侧 [AgentAvatar] 一致。
 */
@Composable
private fun ZackLetterAvatar() {
    val bubbles = LocalBubbleColors.current
    // The 28dp size must match the size passed to `AgentAvatar`, or the left and right layouts
    // lose their mirror symmetry.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(bubbles.user),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is forced to 13sp over `labelLarge`, keeping the single letter sized for
        // the 28dp circle.
        Text(
            text = "Z",
            color = bubbles.onUser,
            style = MaterialTheme.typography.labelLarge.copy(fontSize = 13.sp),
        )
    }
}
