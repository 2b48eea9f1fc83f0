package com.syrodex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Primary
val Primary = Color(0xFF0071E3) // main accent
/**
 * Same value as Link, but a separate constant; editing one does not change the other.
 */
val PrimaryHover = Color(0xFF0066CC) // hover/active

// Light theme
val Bg = Color(0xFFF5F5F7) // app background
val Surface = Color(0xFFFFFFFF) // cards/surfaces
val SurfaceLight = Color(0xFFFAFAFC) // secondary surfaces

val Text = Color(0xFF1D1D1F) // primary text
val TextSecondary = Color(0xFF6E6E73) // secondary text
val Border = Color(0xFFD2D2D7) // borders
val Link = Color(0xFF0066CC) // links

// Dark theme
val BgDark = Color(0xFF000000) // dark background
/**
 * Same value as the light Text color.
 */
val BgDarkAlt = Color(0xFF1D1D1F) // alternative dark background
val SurfaceLightDark = Color(0xFF2C2C2E) // dark surface light
val TextDark = Color(0xFFFFFFFF) // dark primary text
val TextSecondaryDark = Color(0xFFA1A1A6) // dark secondary text
val BorderDark = Color(0xFF3A3A3C) // dark borders
val LinkAccent = Color(0xFF2997FF) // dark link accent

// Accessibility / states
val Danger = Color(0xFFFF3B30) // errors/danger actions
val Success = Color(0xFF34C759)
val Warning = Color(0xFFFF9F0A)
val WarningBg = Color(0xFFFFF4E0)
val WarningBgDark = Color(0xFF3A2A10)

// Chat-specific (for message bubbles etc.)
val BubbleOut = Color(0xFF0071E3)
/**
 * BubbleOut repeats Primary's value instead of referencing it, so retuning Primary leaves outgoing
 * bubbles unchanged.
 */
val BubbleOutText = Color(0xFFFFFFFF)
val BubbleIn = Color(0xFFE9E9EB)
val BubbleInText = Color(0xFF1D1D1F)
/**
 * Matches SurfaceLightDark's value.
 */
val BubbleInDark = Color(0xFF2C2C2E) // inbound bubble in dark theme
