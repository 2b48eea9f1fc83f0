package com.syrodex.app.ui.screens

import com.syrodex.app.ui.data.UiBackend

/** Demande la mise à jour des sorties VPN disponibles. */
suspend fun refreshVpnExits(backend: UiBackend) {
    // Exceptions from vpnRefreshExits are not caught here; they reach the caller.
    backend.vpnRefreshExits()
}
