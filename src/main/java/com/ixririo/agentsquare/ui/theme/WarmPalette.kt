/*
 * Holds fixed ARGB colors for the warm light theme. WarmScheme maps them onto Material roles, such
 * as User to primary, Assistant to secondaryContainer and Line to outline.
 */
package com.ixririo.agentsquare.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 暖色主题色板（浅色）。
 */
object WarmPalette {
    val Bg = Color(0xFFFAF7F2)        // 页面底色
    val Bg2 = Color(0xFFF3EEE6)
    val Card = Color(0xFFFFFFFF)
    val Text = Color(0xFF2A241C)
    val Muted = Color(0xFF8A7E72)
    val Accent = Color(0xFFE85D75)
    val Accent2 = Color(0xFF7A6CF0)
    val User = Color(0xFF3D6BFF)       // 用户气泡起始色（蓝）
    val UserEnd = Color(0xFF4A7AFF)    // 用户气泡结束色
    val Assistant = Color(0xFFFFF8F0)  // AI 气泡
    /**
     * Holds the same low-alpha value as Line, so the border and divider lines show the background
     * through them.
     */
    val AssistantBorder = Color(0x1A5A4632)
    val Danger = Color(0xFFD64555)
    val Ok = Color(0xFF1FA971)
    val Line = Color(0x1A5A4632)
    val CodeBg = Color(0x125A4632)
    val MdLink = Color(0xFF4A5FD6)     // Markdown 链接色
}
