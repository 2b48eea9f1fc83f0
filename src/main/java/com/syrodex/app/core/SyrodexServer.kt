package com.syrodex.app.core

import java.net.URI

/**
 * Adresse du serveur. Un ancien domaine (et tous ses sous-domaines) ainsi
 * qu'une ancienne adresse IP nue sont refusés : une adresse enregistrée qui
 * les vise est remplacée par DEFAULT_URL, une saisie qui les vise est rejetée.
 */
object SyrodexServer {
    /** Adresse par défaut du serveur. */
    const val DEFAULT_URL = "https://server.example"

    /** Hôte du serveur. */
    const val HOST = "server.example"

    /** Page d'accueil du site. */
    const val SITE_URL = "https://server.example"

    /** Ancienne adresse IP nue, refusée. */
    private const val LEGACY_IP = "203.0.113.7"

    const val LEGACY_IP_MESSAGE =
        "L’accès au serveur par son adresse IP n’existe plus : serveur refusé. Serveur Syrodex : https://server.example"

    /** Ancien domaine, refusé avec ses sous-domaines. */
    private const val LOST_DOMAIN = "old-domain.example"

    const val LOST_DOMAIN_MESSAGE =
        "old-domain.example n’appartient plus à Syrodex (domaine repris par un tiers) : serveur refusé. Serveur Syrodex : https://server.example"

    /** Hôte d'une origine brute : crochets IPv6 et points terminaux retirés,
     * en minuscules ; null si l'origine est absente ou illisible. */
    private fun hostOf(origin: String?): String? {
        if (origin == null) return null
        return try {
            val u = URI(origin.trim())
            // Input without an authority part, such as a bare word, parses with a null host and is
            // treated as unreadable.
            u.host
                ?.removePrefix("[")  // littéral IPv6 entre crochets
                ?.removeSuffix("]")
                ?.trimEnd('.')
                ?.lowercase()
        } catch (_: Exception) {
            null
        }
    }

    /** Origine visant l'ancien domaine ou l'un de ses sous-domaines. */
    fun isLost(origin: String?): Boolean {
        val h = hostOf(origin) ?: return false
        // Matching on ".domain" catches every subdomain but not a host that merely ends in the
        // same letters, such as "xold-domain.example".
        return h == LOST_DOMAIN || h.endsWith(".$LOST_DOMAIN")
    }

    /** Origine visant l'ancienne IP nue, en IPv4 ou en IPv6 mappée. */
    fun isLegacyIp(origin: String?): Boolean {
        val h = hostOf(origin) ?: return false
        // An IPv4-mapped IPv6 literal reaches the same address. hostOf has already stripped its
        // brackets.
        return h == LEGACY_IP || h == "::ffff:$LEGACY_IP"
    }

    /** Les deux refus ensemble. */
    fun isForgotten(origin: String?): Boolean = isLost(origin) || isLegacyIp(origin)

    /** Adresse à utiliser : une adresse absente ou refusée est remplacée par
     * le défaut au lieu d'empêcher l'app de démarrer. */
    fun resolve(normalized: String?): String {
        if (normalized == null || isForgotten(normalized)) return DEFAULT_URL
        return normalized
    }

    /** Adresse saisie par l'utilisateur, normalisée ; null si illisible ou refusée. */
    fun acceptUserUrl(value: String?): String? {
        val normalized = Logic.normalizeServerUrl(value) ?: return null
        // The check runs on the normalized form, so it sees the same host the app will store.
        if (isForgotten(normalized)) return null
        return normalized
    }
}
