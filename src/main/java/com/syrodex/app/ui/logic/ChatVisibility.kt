package com.syrodex.app.ui.logic

import com.syrodex.app.ui.data.UiCall

/**
 * « L'utilisateur VOIT-il le chat ? » — non si l'app n'est pas au premier plan ou si
 * l'écran d'appel recouvre le chat ([CallBar.showScreen]).
 */
object ChatVisibility {
    /**
     * A parked ringing call or a minimized live call leaves the chat visible.
     */
    fun visible(appForeground: Boolean, call: UiCall, callMinimized: Boolean): Boolean =
        appForeground && !CallBar.showScreen(call, callMinimized)
}
