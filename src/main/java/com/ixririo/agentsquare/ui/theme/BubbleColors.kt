/*
 * Groups the colors one chat theme needs for message bubbles; bubbleColorsFor builds one instance
 * for each ChatTheme.
 */
package com.ixririo.agentsquare.ui.theme

import androidx.compose.ui.graphics.Color

data class BubbleColors(
  val user: Color,
  val userEnd: Color,
  val onUser: Color,
  val assistant: Color,
  val onAssistant: Color,
  val assistantBorder: Color,
  val muted: Color,
  val codeBg: Color,
  val mdLink: Color,
  val errorBg: Color,
  val onError: Color,
)
