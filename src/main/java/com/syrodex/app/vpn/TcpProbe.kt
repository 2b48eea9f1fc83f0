package com.syrodex.app.vpn

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Sondage TCP brut : connexion avec délai borné. Un host qui n'est pas une adresse IP
 * littérale est rejeté sans toucher au réseau.
 */
object TcpProbe {
    /** Port par défaut du sondage. */
    const val PORT = 443

    fun tcp(host: String, port: Int, timeoutMs: Int): Boolean {
        // Only IP literals pass, so getByName below parses the text instead of resolving a
        // hostname.
        if (!WgValidate.isIPv4(host) && !WgValidate.isIPv6(host)) return false
        return try {
            val addr = InetAddress.getByName(host)
            Socket().use { it.connect(InetSocketAddress(addr, port), timeoutMs) }
            true
        } catch (_: Exception) {
            // Any failure, including timeout or refusal, reports the host as unreachable.
            false
        }
    }
}
