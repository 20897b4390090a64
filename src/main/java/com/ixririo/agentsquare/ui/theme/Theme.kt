/*
 * Turns a ChatTheme value into a Material 3 color scheme and a shared set of rounded shapes, and
 * wraps content in MaterialTheme. It also publishes the active theme and its bubble colors through
 * composition locals. Warm and SoftGray build light schemes and Night a dark one, each filling its
 * roles from the matching palette object. Composables read LocalChatTheme and LocalBubbleColors,
 * and outside any AgentSquareTheme they get the ChatTheme.DEFAULT values.
 */
package com.ixririo.agentsquare.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 当前激活主题（供 Composable 获取角色色板） */
val LocalChatTheme = staticCompositionLocalOf { ChatTheme.DEFAULT }

/** 当前激活主题的气泡色板 */
val LocalBubbleColors = staticCompositionLocalOf { bubbleColorsFor(ChatTheme.DEFAULT) }

/**
 * Any color role not set here keeps the lightColorScheme default, and errorContainer is a
 * translucent fill behind Danger-colored text.
 */
private val WarmScheme = lightColorScheme(
    primary = WarmPalette.User, onPrimary = Color.White,
    primaryContainer = WarmPalette.Accent, onPrimaryContainer = Color.White,
    secondary = WarmPalette.Accent2, onSecondary = Color.White,
    secondaryContainer = WarmPalette.Assistant, onSecondaryContainer = WarmPalette.Text,
    tertiary = WarmPalette.Accent,
    background = WarmPalette.Bg, onBackground = WarmPalette.Text,
    surface = WarmPalette.Card, onSurface = WarmPalette.Text,
    surfaceVariant = WarmPalette.Bg2, onSurfaceVariant = WarmPalette.Muted,
    error = WarmPalette.Danger, onError = Color.White,
    errorContainer = Color(0x1AD64555), onErrorContainer = WarmPalette.Danger,
    outline = WarmPalette.Line,
)

private val SoftGrayScheme = lightColorScheme(
    primary = SoftGrayPalette.User, onPrimary = Color.White,
    primaryContainer = SoftGrayPalette.Accent, onPrimaryContainer = Color.White,
    secondary = SoftGrayPalette.Accent2, onSecondary = Color.White,
    secondaryContainer = SoftGrayPalette.Assistant, onSecondaryContainer = SoftGrayPalette.Text,
    tertiary = SoftGrayPalette.Accent,
    background = SoftGrayPalette.Bg, onBackground = SoftGrayPalette.Text,
    surface = SoftGrayPalette.Card, onSurface = SoftGrayPalette.Text,
    surfaceVariant = SoftGrayPalette.Bg2, onSurfaceVariant = SoftGrayPalette.Muted,
    error = SoftGrayPalette.Danger, onError = Color.White,
    errorContainer = Color(0x1AD64555), onErrorContainer = SoftGrayPalette.Danger,
    outline = SoftGrayPalette.Line,
)

/**
 * darkColorScheme supplies dark defaults for every role not listed, so Night only overrides the
 * same roles as the light schemes.
 */
private val NightScheme = darkColorScheme(
    primary = NightPalette.User, onPrimary = Color.White,
    primaryContainer = NightPalette.Accent, onPrimaryContainer = Color.White,
    secondary = NightPalette.Accent2, onSecondary = Color.White,
    secondaryContainer = NightPalette.Assistant, onSecondaryContainer = NightPalette.Text,
    tertiary = NightPalette.Accent,
    background = NightPalette.Bg, onBackground = NightPalette.Text,
    surface = NightPalette.Card, onSurface = NightPalette.Text,
    surfaceVariant = NightPalette.Bg2, onSurfaceVariant = NightPalette.Muted,
    error = NightPalette.Danger, onError = Color.White,
    errorContainer = Color(0x33FF6B7A), onErrorContainer = NightPalette.Danger,
    outline = NightPalette.Line,
)

/**
 * All three color schemes share these shapes, so switching theme changes colors but never corner
 * radii.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun AgentSquareTheme(theme: ChatTheme = ChatTheme.DEFAULT, content: @Composable () -> Unit) {
    // This when expression has no else branch, so it must cover every ChatTheme value and a new
    // value needs its own branch here.
    val scheme = when (theme) {
        ChatTheme.Warm -> WarmScheme
        ChatTheme.SoftGray -> SoftGrayScheme
        ChatTheme.Night -> NightScheme
    }
    // Both locals are static, so providing a different theme recomposes the whole content subtree
    // rather than only the composables that read them.
    CompositionLocalProvider(
        LocalChatTheme provides theme,
        LocalBubbleColors provides bubbleColorsFor(theme),
    ) {
        // MaterialTheme sits inside the provider, so content sees the Material scheme and both
        // chat locals together.
        MaterialTheme(colorScheme = scheme, shapes = AppShapes, content = content)
    }
}
