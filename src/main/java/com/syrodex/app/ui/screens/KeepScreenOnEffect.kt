package com.syrodex.app.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the view's keep-screen-on flag when the call screen leaves composition.
 */
class KeepScreenOnEffect(
    private val view: View,
) : DisposableEffectResult {
    /**
     * Sets the flag to false rather than restoring whatever value it held before.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
