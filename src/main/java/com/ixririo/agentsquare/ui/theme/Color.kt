/*
 * Maps each ChatTheme to its BubbleColors by reading that theme's palette object. The when has no
 * else branch, so Kotlin requires it to cover every enum entry, and adding a theme fails to
 * compile until a branch is added here. Text on user bubbles is plain white in every theme, and
 * the error background is a literal translucent color, not a palette entry.
 */
package com.ixririo.agentsquare.ui.theme

import androidx.compose.ui.graphics.Color

fun bubbleColorsFor(theme: ChatTheme): BubbleColors =
  when (theme) {
    ChatTheme.Warm ->
      BubbleColors(
        user = WarmPalette.User,
        userEnd = WarmPalette.UserEnd,
        onUser = Color.White,
        assistant = WarmPalette.Assistant,
        onAssistant = WarmPalette.Text,
        assistantBorder = WarmPalette.AssistantBorder,
        muted = WarmPalette.Muted,
        codeBg = WarmPalette.CodeBg,
        mdLink = WarmPalette.MdLink,
        errorBg = Color(0x1AD64555),
        onError = WarmPalette.Danger,
      )
    // The error tint 0x1AD64555 is SoftGrayPalette.Danger at alpha 0x1A, about 10% opacity.
    ChatTheme.SoftGray ->
      BubbleColors(
        user = SoftGrayPalette.User,
        userEnd = SoftGrayPalette.UserEnd,
        onUser = Color.White,
        assistant = SoftGrayPalette.Assistant,
        onAssistant = SoftGrayPalette.Text,
        assistantBorder = SoftGrayPalette.AssistantBorder,
        muted = SoftGrayPalette.Muted,
        codeBg = SoftGrayPalette.CodeBg,
        mdLink = SoftGrayPalette.MdLink,
        errorBg = Color(0x1AD64555),
        onError = SoftGrayPalette.Danger,
      )
    // Night's error tint is its own Danger red at alpha 0x33, more opaque than the 0x1A used by
    // the other themes.
    ChatTheme.Night ->
      BubbleColors(
        user = NightPalette.User,
        userEnd = NightPalette.UserEnd,
        onUser = Color.White,
        assistant = NightPalette.Assistant,
        onAssistant = NightPalette.Text,
        assistantBorder = NightPalette.AssistantBorder,
        muted = NightPalette.Muted,
        codeBg = NightPalette.CodeBg,
        mdLink = NightPalette.MdLink,
        errorBg = Color(0x33FF6B7A),
        onError = NightPalette.Danger,
      )
  }
