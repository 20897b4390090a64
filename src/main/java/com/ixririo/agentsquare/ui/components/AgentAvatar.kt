/*
 * Draws a circular agent avatar in Compose, showing a bitmap from the app's assets when one loads
 * and otherwise a tinted circle with the first character of the display name. AgentAvatar calls
 * loadAgentAvatarBitmap once per agentId through remember, and a null result is what selects the
 * text fallback.
 */
package com.ixririo.agentsquare.ui.components

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Agent 圆形头像。
 *
 * 优先读 `assets/agents/<id>/avatar.webp` 或 `.png`，
 * 缺失时自动降级到首字母占位。
 */
@Composable
fun AgentAvatar(
    agentId: String,
    displayName: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on agentId, so the synchronous asset read runs during the first composition and again
    // only when the id changes.
    val bitmap = remember(agentId) {
        loadAgentAvatarBitmap(context.assets, agentId)
    }
    // An empty displayName has no first character, so "?" is shown instead.
    val initial = remember(displayName) {
        displayName.firstOrNull()?.toString() ?: "?"
    }

    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = displayName,
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initial,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = (size.value * 0.4f).sp,
                ),
            )
        }
    }
}

/**
 * 同步读取 `agents/<id>/avatar.webp` 或 `.png`，找不到返回 null（降级到文字头像）。
 *
 * 注意：这是同步的 [AssetManager] 调用，应在 [remember] 首次组合时调用一次即可，
 * 不要在热路径（如 LazyList item）里反复调用 —— 用 [remember] 包住以规避重复 IO。
 */
fun loadAgentAvatarBitmap(assets: AssetManager, agentId: String): ImageBitmap? {
    // Order matters, because the webp file wins whenever both exist and it decodes.
    val candidates = listOf(
        "agents/$agentId/avatar.webp",
        "agents/$agentId/avatar.png",
    )
    for (path in candidates) {
        try {
            // use closes the stream even on early return; a null from decodeStream skips the let,
            // so undecodable data falls through to the next candidate like a missing file.
            assets.open(path).use { input ->
                BitmapFactory.decodeStream(input)?.asImageBitmap()
            }?.let { return it }
        } catch (e: Exception) {
            // failed -> try next candidate
        }
    }
    // Reached only when no candidate both opened and decoded.
    return null
}
