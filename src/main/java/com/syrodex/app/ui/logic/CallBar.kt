package com.syrodex.app.ui.logic

import com.syrodex.app.ui.data.CallPhase
import com.syrodex.app.ui.data.UiCall

/**
 * Décisions de la barre « appel en cours » et de la réduction d'appel.
 * [now] est injecté (horloge fixe en tests).
 */
object CallBar {

    const val A11Y = "Appel en cours — revenir à l’appel"
    const val ACTION = "Revenir"
    /** Appel entrant d'un inconnu mis de côté : jamais le nom. */
    const val UNKNOWN_TEXT = "Appel d’un contact inconnu"
    const val UNKNOWN_ACTION = "Voir"
    const val UNKNOWN_A11Y = "Appel d’un contact inconnu — voir l’appel"

    /** L'appel entrant (inconnu) mis de côté pendant un autre appel. */
    fun parked(c: UiCall): Boolean = c is UiCall.Ringing && c.parked

    /** La barre s'affiche ? Appel en cours (réduit), ou appel d'un inconnu mis de côté. */
    fun shown(c: UiCall, minimized: Boolean): Boolean =
        parked(c) || (c is UiCall.Live && minimized)

    /** Texte de la barre (null = pas d'appel en cours). [now] et [UiCall.Live.startedAt] en ms. */
    fun text(c: UiCall, now: Long): String? {
        // Checked before the Live test: a parked call is Ringing and would otherwise get no text.
        // It never shows the caller's name.
        if (parked(c)) return UNKNOWN_TEXT
        if (c !is UiCall.Live) return null
        // There is no else branch, so every CallPhase must be handled here.
        val status = when (c.phase) {
            CallPhase.CALLING -> "sonnerie…"
            CallPhase.CONNECTING -> "connexion…"
            CallPhase.WAITING -> "en attente des participants…"
            // Time since startedAt, e.g. now 65000 and startedAt 5000 give 60000 ms; a null
            // startedAt gives 0.
            CallPhase.ACTIVE -> UiFormat.fmtDuration(now - (c.startedAt ?: now))
        }
        return "Appel en cours · $status"
    }

    /** Libellé du bouton d'action (rouvre l'écran d'appel). */
    fun action(c: UiCall): String = if (parked(c)) UNKNOWN_ACTION else ACTION

    /** Libellé d'accessibilité du bouton. */
    fun a11y(c: UiCall): String = if (parked(c)) UNKNOWN_A11Y else A11Y

    /** Avatar de la barre : le groupe de l'appel en cours (l'inconnu n'a pas de groupe). */
    fun groupAvatar(c: UiCall): String? = (c as? UiCall.Live)?.groupId

    /** Peut-on réduire l'écran d'appel en barre ? (appel en cours, ou appel d'un inconnu
     * en simple sonnerie — pas au-delà du décroché). */
    fun canMinimize(c: UiCall): Boolean =
        c is UiCall.Live || (c is UiCall.Ringing && c.unknown && !c.accepting && !c.parked)

    /** L'écran d'appel s'affiche ? Toujours pour un appel en sonnerie non mis de côté ;
     * sinon gouverné par la réduction. */
    fun showScreen(c: UiCall, minimized: Boolean): Boolean = when (c) {
        is UiCall.Idle -> false
        is UiCall.Ringing -> !c.parked // l'entrant s'affiche ; celui mis de côté, non
        is UiCall.Live, is UiCall.Ended -> !minimized
    }

    /** Réduction imposée par le type d'appel : l'appel mis de côté est réduit ; sans appel
     * ou en sonnerie, pas de réduction ; null = laissé à l'état de réduction courant. */
    fun minimizedFor(c: UiCall): Boolean? = when {
        // This must come before the Ringing branch: a parked call is also Ringing, and
        // resetsMinimized would otherwise clear its reduction.
        parked(c) -> true
        // Idle and non-parked Ringing force no reduction; Live and Ended keep the current one.
        c is UiCall.Idle || c is UiCall.Ringing -> false
        else -> null
    }

    /** Faut-il remettre à zéro l'état de réduction sur un tel appel ? Oui quand le type
     * d'appel impose l'absence de réduction. */
    fun resetsMinimized(c: UiCall): Boolean = minimizedFor(c) == false
}
