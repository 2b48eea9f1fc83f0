/*
 * Gathers the user-facing French VPN texts as compile-time constants, plus one function that
 * builds the lost-exit message for a given city. The groups run from connection progress steps,
 * through exit checks and server or tunnel errors, to the blocked-UDP explanation and its stopped
 * alert.
 */
package com.syrodex.app.vpn

/**
 * Textes d’état et d’erreur du VPN affichés à l’utilisateur.
 */
object VpnMessages {
    /**
     * Progress texts for the stages of bringing the tunnel up and then checking it.
     */
    const val PREPARING = "Préparation du tunnel…"
    const val REGISTERING = "Enregistrement auprès du serveur…"
    const val STARTING = "Démarrage du tunnel…"
    const val CHECKING = "Vérification de la connexion…"
    const val CHECK_EXIT = "Vérification de la sortie…"
    const val ACTIVE = "Tunnel actif"
    /**
     * Shown when the tunnel is not up yet; the text promises an automatic retry once the network
     * returns.
     */
    const val RETRYING = "Tunnel non établi — nouvelle tentative automatique (dès le retour du réseau)…"
    const val RECONNECTING = "Reconnexion…"
    const val DISCONNECTING = "Déconnexion…"

    /**
     * Errors about reaching the server, or about the chosen exit being down, unverifiable or no
     * longer offered.
     */
    const val UNREACHABLE = "Serveur Syrodex injoignable."
    const val EXIT_DOWN = "Sortie indisponible, choisis-en une autre"
    const val EXIT_UNKNOWN =
        "Impossible de vérifier la sortie choisie : le VPN multi-saut n’est pas disponible pour le moment."
    const val EXIT_MISSING = "Cette sortie n’est plus proposée par le serveur : choisis-en une autre."

    /**
     * Separates a lost server link from a lost tunnel: in this case the tunnel stays up.
     */
    const val SERVER_UNSEEN = "Serveur Syrodex injoignable — le tunnel VPN, lui, reste actif."
    const val NO_VPN = "Ce serveur ne propose pas le VPN Syrodex."
    const val NOT_AUTHORIZED = "Autorise Syrodex à créer une connexion VPN pour continuer."
    const val FULL = "Le serveur VPN est complet — réessaie dans quelques minutes."
    const val RATE_LIMITED = "Trop de tentatives de connexion — patiente une minute."
    const val UNAVAILABLE = "Le service VPN du serveur est indisponible — réessaie plus tard."
    const val BAD_EXIT = "Sortie VPN invalide."
    const val REFUSED = "Le serveur VPN a refusé la demande."
    const val TIMEOUT = "Délai de connexion dépassé : le tunnel WireGuard ne répond pas."
    const val REVOKED = "Le VPN a été coupé par Android ou par une autre application VPN."
    const val STOPPED_DURING_START = "Le tunnel WireGuard s’est arrêté pendant son démarrage."
    const val START_FAILED = "Android a refusé de démarrer le tunnel WireGuard — réessaie dans un instant."

    /**
     * Joining only string literals with plus keeps this a compile-time constant, which const val
     * requires.
     */
    const val UDP_BLOCKED =
        "Le réseau bloque le VPN (UDP) : le serveur Syrodex répond, mais le tunnel WireGuard ne passe pas. " +
            "Essaie un autre réseau (Wi-Fi ou données mobiles) : nouvel essai automatique au prochain changement " +
            "de réseau, et environ toutes les 15 minutes (plus espacé quand l’écran est éteint ; jamais pendant un appel)."
    /**
     * Title and body for the stopped alert; the body is a shorter form of the blocked-UDP text.
     */
    const val STOPPED_ALERT_TITLE = "VPN Syrodex arrêté"
    const val STOPPED_ALERT_TEXT =
        "Le réseau bloque le VPN (UDP). Nouvel essai automatique au changement de réseau et environ toutes les 15 min — " +
            "touche pour ouvrir Syrodex."

    /** Message affiché quand la sortie [city] devient indisponible. */
    fun exitLost(city: String): String =
        "Sortie $city indisponible — plus rien ne sort. Change de localisation."

    const val STOP_FAILED =
        "Le tunnel WireGuard n’a pas pu être arrêté : il est peut-être encore actif — " +
            "réessaie, ou redémarre Syrodex."
    const val LOST = "Le tunnel VPN s’est interrompu."
}
