/*
 * Holds the seven colours the globe is painted with; the factory below fills a dark or a light
 * palette and keeps the background passed in by the caller.
 */
package com.syrodex.app.ui.globe

import androidx.compose.ui.graphics.Color

/**
 * Couleurs du globe, en thème sombre ou clair.
 */
data class GlobeColors(
    val bg: Color,
    val ocean: Color,
    val rim: Color,
    val land: Color,
    val exit: Color,
    val on: Color,
    val down: Color,
) {
    companion object {
        /**
         * Only bg comes from the caller, and down is the same grey in both themes; the other five
         * colours change with dark.
         */
        fun of(dark: Boolean, bg: Color): GlobeColors =
            if (dark) GlobeColors(
                bg = bg,
                ocean = Color(0xFF0E1724),
                rim = Color(0xFF22324A),
                land = Color(0xFF6F93C4),
                exit = Color(0xFF2997FF),
                on = Color(0xFF34C759),
                down = Color(0xFF8E8E93),
            ) else GlobeColors(
                bg = bg,
                ocean = Color(0xFFE2E9F2),
                rim = Color(0xFFC5D1DF),
                land = Color(0xFF6D84A3),
                exit = Color(0xFF0071E3),
                on = Color(0xFF28A745),
                down = Color(0xFF8E8E93),
            )
    }
}
