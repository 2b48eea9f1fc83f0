/*
 * Shows one alert listing third-party component licences, and suspends until dialogs.alert
 * returns.
 */
package com.syrodex.app.ui.screens

import com.syrodex.app.ui.common.Dialogs

/** Boîte d'information sur les licences des composants tiers. */
suspend fun showLicences(dialogs: Dialogs) {
    // The body is a single concatenated string. Each bullet entry ends with \n, and the two
    // closing sentences about encryption run on one unbroken line after the last bullet.
    dialogs.alert(
        "Licences",
        "Syrodex est distribué sans garantie. Composants tiers :\n" +
            "• Jetpack Compose et AndroidX — licence Apache 2.0.\n" +
            "• Kotlin et kotlinx.coroutines — licence Apache 2.0.\n" +
            "• Bibliothèque tunnel WireGuard pour Android — licence Apache 2.0 (wireguard-go " +
            "embarqué : licence MIT).\n" +
            "• libwebrtc (WebRTC) — licence BSD.\n" +
            "• coturn (serveur TURN) — licence BSD.\n" +
            "Le chiffrement de Syrodex repose exclusivement sur les primitives natives " +
            "d’Android (javax.crypto, java.security) et sur le Keystore Android.",
        "Fermer"
    )
}
