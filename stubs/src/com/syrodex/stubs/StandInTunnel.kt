/* Stand-in for the WireGuard tunnel (GoBackendDriver), whose native backend can't run here: it keeps the
 * tunnel's state and configuration, goes up and down on request and reports a down it did not ask for
 * when [dropExternally] is called. Not part of the app. */
package com.syrodex.stubs

import com.syrodex.app.contract.PeerConf
import com.syrodex.app.vpn.TunnelDriver
import com.wireguard.crypto.KeyPair

class StandInTunnel : TunnelDriver {
    @Volatile private var up = false

    /** The running tunnel's name and configuration, null while down. */
    @Volatile var name: String? = null; private set
    @Volatile var peer: PeerConf? = null; private set

    override var onExternalDown: (() -> Unit)? = null

    override suspend fun up(name: String, keys: KeyPair, peer: PeerConf) {
        this.name = name; this.peer = peer; up = true
    }

    override suspend fun down() {
        up = false; name = null; peer = null
    }

    override fun isUp(): Boolean = up

    /** The system (or another VPN app) takes the tunnel down: reported through [onExternalDown]. */
    fun dropExternally() {
        up = false
        onExternalDown?.invoke()
    }

    /** The tunnel stops without any report; only a state check can see it. */
    fun dropSilently() { up = false }
}
