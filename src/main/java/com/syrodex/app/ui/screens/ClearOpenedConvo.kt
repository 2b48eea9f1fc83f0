/*
 * Compose effect result whose dispose step calls openedConvo with null on the backend.
 */
package com.syrodex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.syrodex.app.ui.data.UiBackend

internal class ClearOpenedConvo(private val backend: UiBackend) : DisposableEffectResult {
    override fun dispose() {
        backend.openedConvo(null)
    }
}
