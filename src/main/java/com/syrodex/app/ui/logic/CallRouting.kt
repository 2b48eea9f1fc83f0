package com.syrodex.app.ui.logic

import com.syrodex.app.ui.data.UiCall

/**
 * Routage audio d'un appel (audio vers l'oreillette) + bouton haut-parleur.
 */
object CallRouting {
    /**
     * L'audio doit-il aller vers l'oreillette (écouteur) tant qu'on n'a pas choisi le
     * haut-parleur ? Oui pour un appel AUDIO en cours sans partage d'écran, ou un appel
     * AUDIO entrant en cours d'acceptation ; pas pour la vidéo. Sinon → false.
     */
    fun earpieceCall(c: UiCall): Boolean = when (c) {
        is UiCall.Live -> !c.video && !c.sharing
        is UiCall.Ringing -> c.accepting && !c.video
        else -> false
    }

    /** Bouton haut-parleur affiché ? Oui pour tout appel en cours. */
    fun speakerButton(c: UiCall): Boolean = c is UiCall.Live
}
