package com.syrodex.app.vpn

/** Thrown when a VPN connection attempt is cancelled. */
class VpnCancelledException : VpnException("Connexion VPN annulée.")
