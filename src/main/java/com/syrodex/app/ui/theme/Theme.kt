package com.syrodex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

private val LightKColors = KColors(
    dark = false,
    textSecondary = TextSecondary,
    border = Border,
    surfaceLight = SurfaceLight,
    link = Link,
    primarySoft = Primary.copy(alpha = 0.12f),
    danger = Danger,
    success = Success,
    warning = Warning,
    warningBg = WarningBg,
    bubbleOut = BubbleOut,
    bubbleOutText = BubbleOutText,
    bubbleIn = BubbleIn,
    bubbleInText = BubbleInText,
)

private val DarkKColors = LightKColors.copy(
    dark = true,
    textSecondary = TextSecondaryDark,
    border = BorderDark,
    surfaceLight = SurfaceLightDark,
    link = LinkAccent,
    primarySoft = LinkAccent.copy(alpha = 0.18f),
    warningBg = WarningBgDark,
    bubbleIn = BubbleInDark,
    bubbleInText = TextDark,
)

/** Unprovided reads get the light palette (previews without a theme). */
val LocalKColors = staticCompositionLocalOf { LightKColors }

private val LightScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Surface,
    background = Bg,
    onBackground = Text,
    surface = Surface,
    onSurface = Text,
    surfaceVariant = SurfaceLight,
    onSurfaceVariant = TextSecondary,
    outline = Border,
    error = Danger,
)

private val DarkScheme = darkColorScheme(
    primary = LinkAccent,
    onPrimary = TextDark,
    background = BgDark,
    onBackground = TextDark,
    surface = BgDarkAlt,
    onSurface = TextDark,
    surfaceVariant = SurfaceLightDark,
    onSurfaceVariant = TextSecondaryDark,
    outline = BorderDark,
    error = Danger,
)

/** The app theme: a Material scheme and the [KColors] palette, light or [darkTheme]. */
@Composable
fun SyrodexTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalKColors provides if (darkTheme) DarkKColors else LightKColors) {
        MaterialTheme(colorScheme = if (darkTheme) DarkScheme else LightScheme, content = content)
    }
}
