/*
 * Holds the light gray theme's colors as ARGB values; bubbleColorsFor reads its bubble, text,
 * border, code and link entries.
 */
package com.ixririo.agentsquare.ui.theme

import androidx.compose.ui.graphics.Color

object SoftGrayPalette {
  val Bg = Color(0xFFF2F3F5)
  val Bg2 = Color(0xFFE8EAEE)
  val Card = Color(0xFFFFFFFF)
  val Text = Color(0xFF1E2430)
  val Muted = Color(0xFF7A8494)
  val Accent = Color(0xFFE85D75)
  val Accent2 = Color(0xFF6B63E8)
  val User = Color(0xFF3D6BFF)
  val UserEnd = Color(0xFF4A7AFF)
  val Assistant = Color(0xFFFFFFFF)
  /**
   * Border, Line and CodeBg are one dark blue-gray at low alpha (0x1A, 0x12), so they tint
   * whatever lies beneath them.
   */
  val AssistantBorder = Color(0x1A1E283C)
  val Danger = Color(0xFFD64555)
  val Ok = Color(0xFF1FA971)
  val Line = Color(0x1A1E283C)
  val CodeBg = Color(0x121E283C)
  val MdLink = Color(0xFF3D52C8)
}
