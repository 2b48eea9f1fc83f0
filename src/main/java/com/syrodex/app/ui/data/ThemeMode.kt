package com.syrodex.app.ui.data

/**
 * The user's appearance preference, stored by its [value].
 */
enum class ThemeMode(val value: String) {
    /**
     * These strings are what gets stored, so renaming one makes saved choices of it read back as
     * SYSTEM.
     */
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        /** Unknown values collapse to [SYSTEM]. */
        fun of(v: String?): ThemeMode = entries.firstOrNull { it.value == v } ?: SYSTEM
    }
}
