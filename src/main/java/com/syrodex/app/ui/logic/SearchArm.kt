package com.syrodex.app.ui.logic

import com.syrodex.app.contract.NetState
import com.syrodex.app.ui.logic.UiRules.Remote

/**
 * Déclenchement de la recherche — DEUX chemins ignorent l'anti-frappe (debounce) :
 *  - Entrée : le handle saisi est armé pour une ouverture automatique du profil.
 *  - reconnexion : au retour En ligne, une recherche OFFLINE/ERROR est relancée.
 * Au verdict : l'ouverture du profil ne part que si Entrée a armé pour CE handle et que
 * l'ouverture est encore possible.
 */
class SearchArm {

    var enterFor: String? = null
        private set
    var retryFor: String? = null
        private set

    /** Toute frappe désarme les deux chemins. */
    fun onInput() {
        enterFor = null
        retryFor = null
    }

    /** Entrée sur ce handle : armer l'ouverture auto + court-circuiter le debounce. */
    fun onEnter(handle: String) {
        enterFor = handle
    }

    /**
     * Transition d'état réseau : au retour En ligne, une recherche OFFLINE/ERROR est
     * relancée, son handle étant marqué pour court-circuiter le debounce.
     *
     * @return la recherche à RELANCER (état WAIT), ou null.
     */
    fun onNetBack(net: NetState, r: RemoteSearch?): RemoteSearch? =
        if (net == NetState.Online && r != null &&
            (r.state == Remote.OFFLINE || r.state == Remote.ERROR)
        ) {
            // Marks the handle so the relaunch skips the debounce. The copy keeps the handle and
            // profile; only the state becomes WAIT.
            retryFor = r.handle
            r.copy(state = Remote.WAIT)
        } else null

    /** Ce handle est-il relancé sur Entrée ou reconnexion (→ sauter le debounce) ? */
    fun skipsDebounce(handle: String): Boolean = enterFor == handle || retryFor == handle

    /**
     * Verdict entrant : trouvé, armé pour CE handle ET ouverture possible → true
     * (l'appelant ouvre). Les deux chemins sont désarmés quoi qu'il arrive.
     */
    fun onResult(next: RemoteSearch, handle: String, canOpen: Boolean): Boolean {
        // Only Enter arms opening, so a reconnection retry that ends FOUND returns false. The
        // result and the armed handle must both match, so a late result for an older handle never
        // opens.
        val openIt = next.state == Remote.FOUND && next.handle == handle &&
            enterFor == handle && canOpen
        // Cleared even when nothing opens.
        enterFor = null
        retryFor = null
        return openIt
    }
}
