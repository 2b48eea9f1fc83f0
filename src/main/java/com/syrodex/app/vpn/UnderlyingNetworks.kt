package com.syrodex.app.vpn

/**
 * Suivi du dernier réseau sous-jacent (non VPN) connu : [available] renvoie true pour un
 * nouveau réseau, les réseaux VPN sont ignorés ; [lost] renvoie true à la perte du réseau
 * courant et le remet à zéro.
 */
class UnderlyingNetworks {
    private var last: Long? = null

    fun available(id: Long, vpn: Boolean): Boolean = synchronized(this) {
        if (vpn) return false
        // Repeated callbacks for the same network return false, so only a change is reported.
        if (id == last) return false
        last = id
        return true
    }

    fun lost(id: Long): Boolean = synchronized(this) {
        // Losing a network other than the current one is ignored, so a stale loss cannot clear a
        // newer one.
        if (id != last) return false
        last = null
        return true
    }

    /** Dernier réseau connu, ou null. */
    @Synchronized
    fun current(): Long? = last
}
