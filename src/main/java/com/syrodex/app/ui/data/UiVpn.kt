package com.syrodex.app.ui.data

/**
 * VPN state as the UI shows it. `exit` is the chosen egress id.
 */
data class UiVpn(
    val state: String = "disconnected",
    val exit: String = "nl-ams",
    val message: String? = null,
    val since: Long? = null,
    val ipAfter: String? = null,
)
