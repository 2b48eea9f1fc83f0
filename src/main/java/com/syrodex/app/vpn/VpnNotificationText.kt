/*
 * Builds the notification title and body from a connected flag and an optional exit city.
 */
package com.syrodex.app.vpn

/** Titre et texte de la notification du VPN. */
object VpnNotificationText {
    fun title(connected: Boolean): String =
        if (connected) "VPN Syrodex actif" else "VPN Syrodex : tunnel non établi"

    fun text(city: String?, connected: Boolean): String {
        // A null or blank city falls back to the generic multi-hop label.
        val route = if (city.isNullOrBlank()) "Multi-saut WireGuard" else "Multi-saut : entrée France → sortie $city"
        return if (connected) route else "$route — connexion en cours, nouvelle tentative automatique"
    }
}
