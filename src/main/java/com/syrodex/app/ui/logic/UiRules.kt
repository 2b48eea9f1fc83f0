package com.syrodex.app.ui.logic

import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Group
import com.syrodex.app.contract.Message
import com.syrodex.app.contract.NetState
import com.syrodex.app.contract.VpnExit
import com.syrodex.app.ui.data.CallPhase
import com.syrodex.app.ui.data.UiCall
import com.syrodex.app.ui.data.UiCallPeer
import com.syrodex.app.ui.data.UiUpdate
import com.syrodex.app.ui.data.UiVpn
import com.syrodex.app.vpn.VpnExits

/**
 * Logique d'interface PURE — les règles qui relient état et affichage (ce qu'on peut
 * faire dans une conversation, ce qu'il y a marqué sur un bouton d'appel, comment
 * s'affiche une erreur du service). Aucun appel Android : ces choix se testent sans
 * rendre un écran.
 */
object UiRules {
    // --- Conversations : droits, aperçu, badge ---------------------------------------

    /**
     * Rôle d'un membre dans le groupe (`owner`, `admin` ou `member`).
     * Les valeurs viennent du contrat `members[].role` du service.
     */
    fun roleOf(group: Group?, userId: String?): String? = group?.members?.firstOrNull { it.id == userId }?.role

    /** L'adhérent est-il propriétaire ou administrateur ? */
    fun isManager(group: Group?, userId: String?): Boolean {
        // A missing group or a user absent from members gives a null role, so the result is false.
        val role = roleOf(group, userId)
        return role == "owner" || role == "admin"
    }

    /**
     * Qui peut modifier l'éphémère d'une conversation ? L'un des
     * deux adhérents d'un dm ; dans un groupe, les seuls administrateurs.
     */
    fun canSetTimer(conv: Conversation?, group: Group?, me: String?): Boolean {
        // A left conversation never allows it. In a dm the group is ignored and either participant
        // may set it.
        if (conv == null || conv.left) return false
        return conv.kind == "dm" || isManager(group, me)
    }

    /**
     * Supprimer le message pour tous les adhérents ? Les siens
     * toujours, ceux des autres seulement pour un administrateur d'un groupe.
     */
    fun canDeleteForAll(m: Message?, conv: Conversation?, group: Group?, me: String?): Boolean {
        // System messages and left conversations never allow it. A sender can always delete their
        // own message, even in a dm.
        if (m == null || conv == null || m.system || conv.left) return false
        if (m.mine) return true
        if (conv.kind == "dm") return false
        return isManager(group, me)
    }

    /**
     * Branch order matters. Missed calls override everything, including a left group and the last
     * text. 3 missed calls give "3 appels manqués".
     */
    fun convoPreview(c: Conversation): String = when {
        c.missedCalls > 1 -> "${c.missedCalls} appels manqués"
        c.missedCalls == 1 -> "Appel manqué"
        c.left -> "Vous ne faites plus partie de ce groupe"
        // An empty last text counts as none and falls through to the kind-based label.
        !c.lastText.isNullOrEmpty() -> c.lastText
        c.kind == "dm" -> "Nouvelle conversation"
        c.kind == "channel" -> "Canal"
        else -> "Groupe"
    }

    /** Nombre à afficher sur la puce principale — non lus ET appels manqués. */
    fun chatBadge(convs: List<Conversation>): String =
        UiFormat.badge(convs.sumOf { it.unread + it.missedCalls })

    /**
     * Les lignes de la liste des discussions : les conversations RÉELLES du serveur plus
     * les pseudo-lignes d'appels manqués dont l'identifiant n'est pas déjà une conversation,
     * les plus récentes d'abord.
     */
    fun chatRows(convs: List<Conversation>, missedRows: List<Conversation>): List<Conversation> {
        val existing = convs.mapTo(HashSet()) { it.id }
        // Only virtual rows are added. A missed-call row whose id is already a server conversation
        // is dropped, so the server row wins on duplicates.
        val extra = missedRows.filter { it.virtual && it.id !in existing }
        // sortedByDescending is stable: on an equal listAt, server conversations stay ahead of
        // missed-call rows, and each list keeps its received order.
        return (convs + extra).sortedByDescending { it.listAt }
    }

    /**
     * Les contacts sans conversation : ni soi-même, ni ceux qui en ont déjà une,
     * et seulement ceux que [isContact] reconnaît comme contacts.
     */
    fun peopleWithoutConvo(
        contacts: List<Contact>, withConvo: Set<String>, meId: String?,
        isContact: (String) -> Boolean,
    ): List<Contact> = contacts.filter {
        it.id != meId && it.id !in withConvo && isContact(it.id)
    }

    /** Libellé court de l'état réseau du cœur, pour la pastille d'en-tête. */
    fun netStatusText(s: NetState): String = when (s) {
        is NetState.Online -> "En ligne"
        is NetState.Connecting -> "Connexion…"
        is NetState.Offline -> "Hors ligne"
        is NetState.Error -> "Hors ligne"
        is NetState.Replaced -> "Ouvert sur un autre appareil"
    }

    /**
     * Ce qui change en-tête et composeur selon le type de conversation. [callable] dit si
     * l'appel est proposé ; [locked] porte la raison pour laquelle la saisie est bloquée.
     */
    data class Header(val sub: String, val locked: String?, val callable: Boolean)

    /**
     * Ligne d'en-tête d'une conversation : pseudo ou identifiant court pour un dm,
     * effectif pour un groupe ou un canal, groupe quitté. Affiche l'éphémère de la
     * conversation s'il est réglé.
     */
    fun convoHeader(c: Conversation, group: Group?, peerHandle: String?, peerIsContact: Boolean, me: String?): Header {
        val sub: String
        var locked: String? = null
        val callable: Boolean
        when {
            // The dm branch is tested first, so left and a missing group only affect groups and
            // channels. A dm is never locked here.
            c.kind == "dm" -> {
                sub = if (!peerHandle.isNullOrEmpty()) "@$peerHandle"
                      else UiFormat.shortId(c.peerId)
                // Un dm n'est appelable qu'avec un contact.
                callable = peerIsContact
            }
            // A group or channel with no Group loaded is treated like one that was left: input is
            // locked and calls are off.
            c.left || group == null -> {
                sub = "Vous ne faites plus partie de ce ${if (c.kind == "channel") "canal" else "groupe"}"
                locked = sub
                callable = false
            }
            else -> {
                val n = group.members.size
                // Plural only above one: 1 gives "1 membre", and 0 also gives "0 membre".
                sub = "$n membre${if (n > 1) "s" else ""}" +
                        (if (group.kind == "channel") " · canal" else "")
                // Seuls les groupes sont appelables, pas les canaux.
                callable = group.kind == "group"
                // Dans un canal, seuls les administrateurs publient : on le dit aux autres.
                if (group.kind == "channel" && !isManager(group, me))
                    locked = "Seuls les administrateurs peuvent publier dans ce canal"
            }
        }
        /**
         * A left conversation never shows its timer. An empty short label leaves the line as sub
         * alone.
         */
        val ephem = if (c.left) "" else UiFormat.timerShort(c.timer)
        // L'éphémère est nommé dans l'en-tête.
        val line = if (ephem.isNotEmpty()) "$sub · éphémère $ephem" else sub
        return Header(line, locked, callable)
    }

    /** Coches de statut (✓ / ✓✓ / en attente / échec). */
    fun ticks(m: Message): String = when {
        // failed is checked before waiting and status, so a failed message shows "!" whatever its
        // status. Any unknown status gives no tick.
        m.failed -> "!"
        // waiting shares the pending mark. ticksTitle is what tells the two apart.
        m.waiting || m.status == "pending" -> "⋯"
        m.status == "delivered" -> "✓✓"
        m.status == "sent" -> "✓"
        else -> ""
    }

    fun ticksTitle(m: Message): String = when {
        m.failed -> "Échec — touchez le message pour réessayer"
        m.waiting -> "En attente — file du destinataire pleine, nouvel essai automatique"
        m.status == "pending" -> "En attente"
        m.status == "delivered" -> "Reçu"
        m.status == "sent" -> "Envoyé"
        else -> ""
    }

    /** Ligne de sous-titre d'un groupe : effectif + rôle propre de l'adhérent. */
    fun groupSub(group: Group, me: String?): String {
        val n = group.members.size
        val role = roleOf(group, me)
        val label = when (role) {
            "owner" -> "propriétaire"
            "admin" -> "administrateur"
            else -> "membre"
        }
        return "$n membre${if (n > 1) "s" else ""} · vous êtes $label"
    }

    /** Libellé FR d'un rôle de la vue groupe (`owner` / `admin` / `member`). */
    fun roleLabel(role: String): String = when (role) {
        "owner" -> "propriétaire"
        "admin" -> "admin"
        "member" -> "membre"
        else -> role
    }

    /**
     * Ordre d'affichage des membres d'un groupe : l'adhérent local
     * d'abord, puis les propriétaires, puis tous les autres — ordre
     * STABLE (préserve l'ordre reçu) à rang égal.
     *
     * Générique sur le type : les accesseurs identité/rôle viennent de l'appelant.
     */
    fun <M> sortMembers(members: List<M>, id: (M) -> String, role: (M) -> String, me: String?): List<M> =
        members.withIndex()
            .sortedWith(
                compareBy<IndexedValue<M>>(
                    { if (id(it.value) == me) 0 else if (role(it.value) == "owner") 1 else 2 },
                    { it.index },
                )
            )
            .map { it.value }

    /** Le résultat de la recherche de contact DISTANT, affiché sous le champ. */
    enum class Remote { WAIT, FOUND, NONE, OFFLINE, SELF, REFUSED, ERROR }

    fun remoteText(state: Remote, handle: String): String {
        val q = "@$handle"
        return when (state) {
            Remote.WAIT -> "Recherche de $q…"
            Remote.NONE -> "Aucun utilisateur $q"
            Remote.OFFLINE -> "Recherche indisponible hors ligne"
            Remote.SELF -> "$q : c’est votre propre @pseudo"
            // Une clé non vérifiable : le profil est refusé, et on le dit.
            Remote.REFUSED -> "$q : clé non vérifiable, profil refusé"
            // A found contact shows just the @handle.
            Remote.FOUND -> q
            Remote.ERROR -> "Recherche impossible pour le moment — réessayez dans un instant"
        }
    }

    /**
     * A null or unrecognised code falls back to ERROR.
     */
    fun remoteOfError(code: String?): Remote = when (code) {
        "not_found" -> Remote.NONE
        "offline" -> Remote.OFFLINE
        else -> Remote.ERROR
    }

    /** L'état affiché après un échec d'ouverture d'un contact distant. */
    fun remoteOfOpenError(code: String?): Remote = when (code) {
        "refused", "bad_profile" -> Remote.REFUSED
        "offline", "timeout" -> Remote.OFFLINE
        "self" -> Remote.SELF
        else -> Remote.ERROR
    }

    /** Libellés d'état des tuiles et du micro en appel. */
    const val FRAME_ERROR_TEXT = "Chiffrement des trames : échec"
    const val RECONNECTING_TEXT = "Reconnexion…"
    const val MUTED_LABEL = "Micro coupé"

    /** Texte d'erreur lisible. Les codes connus deviennent des phrases ; sinon le message
     *  (ou à défaut le code), tronqué à 200 caractères, ou « Erreur ». */
    fun errorText(code: String?, message: String? = null): String = when (code) {
        "too_large" -> "Message trop volumineux"
        "not_found" -> "Destinataire introuvable"
        "queue_full" -> "File du destinataire pleine"
        "no_group_key" -> "Clé de groupe non reçue : elle a été redemandée à l’administrateur, réessayez dans un instant"
        "forbidden" -> "Envoi refusé : seuls les administrateurs publient dans ce canal"
        "unknown_contact" -> "Contact inconnu"
        "unverified_contact" -> "Clé de ce contact non vérifiable : rien n’a été envoyé"
        "timeout" -> "Pas de réponse du serveur"
        "offline" -> "Hors ligne"
        else -> (message ?: code)?.take(200)?.ifEmpty { null } ?: "Erreur"
    }

    /** Message d'erreur du mur de profil, en français pour les codes connus. */
    fun profileError(code: String?, message: String? = null): String = when (code) {
        // A null code gives the fixed text even when a message is given. Otherwise the message, or
        // failing that the code, is cut to 200 characters.
        null -> "Erreur inconnue"
        "handle_taken" -> "Ce @pseudo est déjà pris, choisissez-en un autre."
        "timeout", "offline" -> "Serveur injoignable. Vérifiez votre connexion puis réessayez."
        else -> "Erreur : ${(message ?: code).take(200)}"
    }

    /** Validation du mur de bienvenue : null une fois valide. */
    fun welcomeError(displayName: String, handle: String): String? = when {
        // A name made only of spaces is rejected.
        displayName.trim().isEmpty() -> "Indiquez un nom."
        // The handle is normalized before it is validated, so the check applies to the normalized
        // form.
        !UiFormat.isHandle(UiFormat.normalizeHandle(handle)) ->
            "@pseudo invalide : 3 à 20 caractères parmi a-z, 0-9 et _."
        else -> null
    }

    // --- Appel -----------------------------------------------------------------------

    /**
     * Ligne d'état de l'appel — dérivée PUREMENT de [UiCall] + l'horloge.
     * La durée se compte depuis le début de l'appel actif.
     */
    fun callStatus(c: UiCall, now: Long): String = when (c) {
        is UiCall.Idle -> ""
        is UiCall.Ringing -> when {
            // Accepting takes priority over the group and incoming-call wording.
            c.accepting -> "Connexion…"
            c.group -> "Invitation à un appel de groupe"
            else -> buildString {
                append("Appel "); append(if (c.video) "vidéo" else "audio"); append(" entrant")
                c.unknownHint?.let { append(" · "); append(it) }
            }
        }
        is UiCall.Ended -> c.reason
        is UiCall.Live -> when (c.phase) {
            CallPhase.CALLING -> "Appel en cours…"
            CallPhase.CONNECTING -> "Connexion…"
            CallPhase.WAITING -> "En attente des participants…"
            CallPhase.ACTIVE -> {
                // With no start time the elapsed time is now - now, so the duration shows zero
                // instead of failing.
                val dur = UiFormat.fmtDuration(now - (c.startedAt ?: now))
                val share = if (c.sharing) " · vous partagez votre écran" else ""
                // Participants joints, soi-même compris.
                val reached = c.peers.count { it.connected }
                if (c.group) {
                    // The count adds one for the local user. Two connected peers give "3
                    // participants". With no connected peer the line says the user is alone, even
                    // while peers are still connecting.
                    if (reached > 0) "$dur · ${reached + 1} participants$share"
                    else "$dur · vous êtes seul$share"
                } else "$dur$share"
            }
        }
    }

    /** Ligne d'état sous le nom d'une tuile : l'état du pair, lisible. */
    fun callTileState(p: UiCallPeer): String = when {
        // Reconnecting is tested before the disconnected state. A frame error or a screen share is
        // only reported once the peer is connected.
        p.reconnecting -> RECONNECTING_TEXT
        !p.connected -> "Connexion…"
        p.frameError -> FRAME_ERROR_TEXT
        p.sharing -> "Partage son écran"
        else -> ""
    }

    /** Libellé du bouton micro. */
    fun micButtonLabel(muted: Boolean): String = if (muted) "Rétablir le micro" else "Couper le micro"

    /** Titre d'état du panneau VPN. */
    fun vpnTitle(s: UiVpn): String = when (s.state) {
        "connected" -> "CONNEXION ÉTABLIE"
        "connecting" -> "CONNEXION…"
        else -> "NON CONNECTÉ"
    }

    /** Libellé du bouton de connexion. */
    fun vpnButton(s: UiVpn): String = if (vpnActive(s)) "Déconnexion" else "Connecter"

    /**
     * connecting counts as active, so the button offers disconnection while the tunnel is being
     * set up.
     */
    fun vpnActive(s: UiVpn): Boolean = s.state == "connected" || s.state == "connecting"

    /** Reconnecter n'a de sens qu'établi ou sur erreur. */
    fun vpnCanReconnect(s: UiVpn): Boolean = s.state == "connected" || s.state == "error"

    /**
     * No exit shows a dash for the place and nothing for the route.
     */
    fun vpnPlace(e: VpnExit?): String = e?.let { VpnExits.place(it) } ?: "—"
    fun vpnRoute(e: VpnExit?): String = e?.let { VpnExits.route(it) } ?: ""

    /**
     * Message de statut du panneau VPN : le message reçu s'il n'est pas vide,
     * sauf « Tunnel actif » une fois connecté ; un texte par défaut en erreur.
     */
    fun vpnMessage(s: UiVpn): String? {
        // An empty message counts as none. Once connected, "Tunnel actif" is hidden as redundant.
        // In error a default sentence always fills the gap.
        val m = s.message
        return when (s.state) {
            "connecting" -> m?.ifEmpty { null }
            "connected" -> m?.takeIf { it.isNotEmpty() && it != "Tunnel actif" }
            "error" -> m?.ifEmpty { null } ?: "Connexion impossible. Réessaie dans un instant."
            else -> null
        }
    }

    /** Libellé de disponibilité d'une sortie ; vide si elle est inconnue. */
    fun exitAvailability(e: VpnExit): String = when (e.up) {
        // An unknown availability gives an empty label rather than a guess.
        true -> "disponible"
        false -> "indisponible"
        null -> ""
    }

    /** Indisponible reste VISIBLE mais n'est plus cliquable, pour éviter une tentative aveugle. */
    fun exitSelectable(e: VpnExit): Boolean = e.up != false

    /**
     * Décision d'un clic sur une ligne de la liste des sorties : identifiant invalide,
     * sortie déjà en cours, sortie indisponible, ou connexion.
     */
    fun exitClickAction(exit: VpnExit?, s: UiVpn): String = when {
        exit == null || !VpnExits.isId(exit.id) -> "invalid"
        (s.state == "connected" || s.state == "connecting") && s.exit == exit.id -> "current"
        // Only an exit known to be down is refused. An unknown availability (null) still connects,
        // as exitSelectable allows.
        exit.up == false -> "unavailable"
        else -> "connect"
    }

    /**
     * Le statut AFFICHÉ en attente de bascule : la cible [pending] apparaît
     * « en connexion » dès le clic, jusqu'à ce que l'état réel la rejoigne.
     */
    fun vpnEffective(s: UiVpn, pending: String?): UiVpn {
        // The real state is shown as is once it is already connecting to the pending exit.
        // Otherwise a synthetic "connecting" state aimed at pending is built, so the target shows
        // as connecting from the click until the real state catches up.
        if (pending == null || (s.state == "connecting" && s.exit == pending)) return s
        return s.copy(
            "connecting", pending,
            // Le message d'un établissement en cours reste affiché au-dessus de la cible.
            if (s.state == "connecting") s.message else null,
            null, null,
        )
    }

    /** Libellé d'état du globe : ville (et pays) de la sortie quand il y en a une. */
    fun globeLabel(state: String, exit: VpnExit?): String {
        // A city is required for any place. The country is only appended when non-empty, so a city
        // without a country shows alone.
        val place = if (exit == null || exit.city.isEmpty()) "" else
            if (exit.country.isEmpty()) exit.city else "${exit.city}, ${exit.country}"
        return when {
            state == "connected" && place.isNotEmpty() -> "Globe : connecté à $place"
            state == "connecting" && place.isNotEmpty() -> "Globe : connexion à $place…"
            else -> "Globe : non connecté"
        }
    }

    // --- Mise à jour -----------------------------------------------------------------

    /** Ce que montre la section Mise à jour pour un état [UiUpdate]. */
    data class UpdateView(
        val text: String,
        val action: String?,
        val label: String,
        val progress: Int?,
        val dot: Boolean,
        val checkable: Boolean,
    )

    fun describeUpdate(s: UiUpdate): UpdateView {
        /**
         * A null version becomes empty, which selects the generic wording below.
         */
        val v = s.version.orEmpty()
        /**
         * Percent is clamped to 0..100: 140 shows 100 and -5 shows 0.
         */
        val t = s.percent.coerceIn(0, 100)
        return when (s.state) {
            "downloading" -> UpdateView("Téléchargement… $t %", checkable = false, action = null, label = "", dot = true, progress = t)
            "available" -> UpdateView(
                if (v.isNotEmpty()) "La version $v est disponible." else "Une nouvelle version est disponible.",
                checkable = true, action = "download",
                label = if (v.isNotEmpty()) "Mettre à jour vers $v" else "Mettre à jour",
                dot = true, progress = null,
            )
            "none" -> UpdateView(
                "Syrodex est à jour${if (s.currentVersion.isNotEmpty()) " (${s.currentVersion})" else ""}.",
                checkable = true, action = null, label = "", dot = false, progress = null,
            )
            "error" -> UpdateView("Mise à jour impossible : ${s.message ?: "erreur inconnue"}", checkable = true, action = null, label = "", dot = false, progress = null)
            "ready" -> UpdateView(
                if (v.isNotEmpty()) "La version $v est prête à être installée." else "La mise à jour est prête.",
                checkable = false, action = "install", label = "Installer", dot = true, progress = null,
            )
            "checking" -> UpdateView("Recherche en cours…", checkable = false, action = null, label = "", dot = false, progress = null)
            // Tout autre état : texte vide, vérification possible.
            else -> UpdateView("", checkable = true, action = null, label = "", dot = false, progress = null)
        }
    }

    /**
     * 4 000 ms, that is 4 seconds.
     */
    const val EXIT_NOTICE_MS = 4_000L
    const val EXITS_EMPTY = "Liste des sorties indisponible pour le moment."
    /** Mention affichée sur la carte multi-sauts. */
    const val VPN_HINT = "Clé neuve à chaque connexion · aucun journal côté serveur"
    /** Puces de la carte multi-sauts. */
    val VPN_CHIPS = listOf("Multi-saut", "WireGuard")
}
