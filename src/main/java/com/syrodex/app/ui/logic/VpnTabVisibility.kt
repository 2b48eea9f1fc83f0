package com.syrodex.app.ui.logic

import com.syrodex.app.ui.data.UiCall

// Onglet VPN visible seulement hors mise en page empilée et quand l'écran d'appel n'est pas affiché.
object VpnTabVisibility {
    fun visible(call: UiCall, callMinimized: Boolean, stacked: Boolean): Boolean {
        // A stacked layout always hides the tab, whatever the call state.
        if (stacked) return false
        // Otherwise the tab is hidden exactly while the call screen is shown.
        return !CallBar.showScreen(call, callMinimized)
    }
}
