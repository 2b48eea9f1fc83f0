package com.syrodex.app.vpn

import com.syrodex.app.contract.PeerConf
import com.wireguard.crypto.KeyPair

/**
 * Backend tunnel injectable : montée/descente du tunnel et état courant.
 * [onExternalDown] est appelé quand le tunnel tombe sans passer par [down].
 */
interface TunnelDriver {
    suspend fun up(name: String, keys: KeyPair, peer: PeerConf)
    suspend fun down()
    fun isUp(): Boolean
    /**
     * Invoked when the tunnel drops without down() being called; null means nobody is notified.
     */
    var onExternalDown: (() -> Unit)?
}
