package com.syrodex.app.ui.screens

import com.syrodex.app.ui.data.ThemeMode
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.theme.ThemeStore

/** Choix du mode d'affichage, transmis à ThemeStore. */
suspend fun applyThemeMode(backend: UiBackend, mode: ThemeMode) {
    // The mode goes straight to ThemeStore; this function adds no checks.
    ThemeStore.set(backend, mode)
}
