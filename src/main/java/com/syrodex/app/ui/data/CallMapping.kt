package com.syrodex.app.ui.data

import com.syrodex.app.contract.CallParticipant
import com.syrodex.app.contract.CallState
import com.syrodex.app.contract.CallView

object CallMapping {

    /**
     * Any other string, including an empty one, maps to CONNECTING.
     */
    fun phaseOf(p: String): CallPhase = when (p) {
        "calling" -> CallPhase.CALLING
        "active" -> CallPhase.ACTIVE
        "waiting" -> CallPhase.WAITING
        else -> CallPhase.CONNECTING
    }

    // Texte de fin d'appel : raison brute → phrase affichée à l'utilisateur.
    fun endedText(reason: String?): String = when (reason) {
        "timeout" -> "Pas de réponse"
        "declined" -> "Appel refusé"
        "no_answer" -> "Pas de réponse"
        "nobody" -> "Personne n’a répondu"
        "busy" -> "Occupé"
        "lost" -> "Connexion perdue"
        "failed" -> "Connexion impossible"
        "unreachable" -> "Connexion impossible : relais d’appel injoignable"
        "no_e2e" -> "Chiffrement des trames indisponible"
        "media" -> "Micro ou caméra inaccessible"
        "full" -> "Appel complet (6 participants)"
        "removed" -> "Vous ne faites plus partie de ce groupe"
        else -> "Appel terminé"
    }

    // État du moteur + vue d'appel → modèle d'écran.
    fun toUi(state: CallState, view: CallView?, revealed: String? = null): UiCall = when {
        // Ended is checked first so its text shows even when view is null. Reordering these
        // branches changes the result.
        state is CallState.Ended -> UiCall.Ended(endedText(state.reason))
        state is CallState.Idle || view == null -> UiCall.Idle
        // Only the "ringing" phase gives Ringing, and every other phase with a view becomes Live.
        // For an unknown caller, status "A · B · C" gives the subtitle "B · C", and a status
        // without " · " gives null.
        view.phase == "ringing" -> UiCall.Ringing(
            view.title,
            view.media == "video",
            view.group != null,
            // Appelant inconnu : ce qui suit « · » dans le statut, s'il y a quelque chose.
            if (view.unknown) view.status.substringAfter(" · ", "").ifEmpty { null } else null,
            accepting = !view.ringing,
            unknown = view.unknown,
            // Appel inconnu qui sonne et pas encore dévoilé à l'écran.
            parked = view.unknown && view.ringing && view.callId != revealed,
            callId = view.callId,
            groupId = view.group,
            // Correspondant connu d'un appel 1:1 (pas de groupe, identifiant non vide).
            peerUserId = if (view.group == null) view.peerId?.takeIf { !view.unknown && it.isNotEmpty() } else null,
        )
        else -> UiCall.Live(
            view.title,
            phaseOf(view.phase),
            view.media == "video",
            view.group != null,
            view.participants.map {
                // Erreur de trame : image du participant considérée comme figée.
                val frozen = it.frameError != null
                // Degraded depends on an exact match of the status text, ellipsis character
                // included.
                UiCallPeer(it.id, it.name, it.connected, it.sharing, it.hasVideo, it.muted, frozen,
                    reconnecting = it.stateText == "Reconnexion…")
            },
            // 0 = chrono pas encore lancé → compteur caché.
            view.startedAt.takeIf { it > 0L },
            view.muted,
            view.cameraOn,
            view.sharing,
            // Partage en cours de démarrage (consentement donné, capture pas encore ouverte).
            view.sharePending,
            view.cameraToggleEnabled,
            view.group,
            if (view.group == null) view.peerId?.takeIf { !view.unknown && it.isNotEmpty() } else null,
            // Correspondant inconnu (identifiant non vide).
            unknownPeer = view.peerId?.takeIf { view.unknown && it.isNotEmpty() },
        )
    }
}
