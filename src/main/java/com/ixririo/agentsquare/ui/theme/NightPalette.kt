/*
 * Holds the dark theme's colors as ARGB values, with the same member names as SoftGrayPalette so
 * bubbleColorsFor can read either one.
 */
package com.ixririo.agentsquare.ui.theme

import androidx.compose.ui.graphics.Color

object NightPalette {
  val Bg = Color(0xFF0F1016)
  val Bg2 = Color(0xFF181A24)
  val Card = Color(0xFF1C1F2C)
  val Text = Color(0xFFF4F2F8)
  val Muted = Color(0xFF9A96A8)
  val Accent = Color(0xFFFF6B8A)
  val Accent2 = Color(0xFF8B7CFF)
  val User = Color(0xFF3D6BFF)
  val UserEnd = Color(0xFF4A7AFF)
  val Assistant = Color(0xFF262A3A)
  /**
   * White at alpha 0x14, about 8%, gives a faint border over the dark bubble fill.
   */
  val AssistantBorder = Color(0x14FFFFFF)
  val Danger = Color(0xFFFF6B7A)
  val Ok = Color(0xFF3DD68C)
  val Line = Color(0x14FFFFFF)
  val CodeBg = Color(0x0FFFFFFF)
  val MdLink = Color(0xFFA8B4FF)
}
