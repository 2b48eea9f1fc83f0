package com.syrodex.app.contract

/** Tunnel configuration for one peer. */
data class PeerConf(
    /** The interface address. */
    val address: String,
    val serverPublicKey: String,
    val presharedKey: String,
    /** "host:port" to handshake with. */
    val endpoint: String,
    val dns: String,
    val allowedIPs: String,
    /** Keepalive seconds. */
    val keepalive: Int,
) {
    // Leaves the keys out of the text form.
    override fun toString(): String =
        "PeerConf(address=$address, endpoint=$endpoint, dns=$dns, allowedIPs=$allowedIPs, keepalive=$keepalive)"
}
