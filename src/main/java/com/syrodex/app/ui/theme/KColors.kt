/*
 * Bundles one theme's palette as an immutable value that composables read through K.colors.
 */
package com.syrodex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * No parameter has a default, so every colour and the dark flag must be passed explicitly.
 */
data class KColors(
    val dark: Boolean,
    // Text / surfaces / borders
    val textSecondary: Color,
    val border: Color,
    val surfaceLight: Color,
    val link: Color,
    val primarySoft: Color,
    // Status
    val danger: Color,
    val success: Color,
    val warning: Color,
    val warningBg: Color,
    // Chat
    val bubbleOut: Color,
    val bubbleOutText: Color,
    val bubbleIn: Color,
    val bubbleInText: Color
)
