package com.syrodex.app.vpn

import android.content.Context
import com.syrodex.app.contract.PeerConf
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.BufferedReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [TunnelDriver] sur le GoBackend WireGuard : la config est rendue depuis [PeerConf] et la
 * [KeyPair], puis le tunnel passe UP ou DOWN. Le backend (bibliothèque native) n'est créé qu'au
 * premier usage.
 */
class GoBackendDriver(context: Context) : TunnelDriver {
    private val app = context.applicationContext
    private val backend by lazy { GoBackend(app) }

    @Volatile
    private var tunnel: Tunnel? = null

    // Set while this driver changes the state itself, so only other downs count as external.
    @Volatile
    private var changing = false

    override var onExternalDown: (() -> Unit)? = null

    override suspend fun up(name: String, keys: KeyPair, peer: PeerConf) = withContext(Dispatchers.IO) {
        val config = Config.parse(BufferedReader(StringReader(PeerConfParser.render(keys.privateKey.toBase64(), peer))))
        val t = object : Tunnel {
            override fun getName(): String = name
            override fun onStateChange(newState: Tunnel.State) {
                if (newState == Tunnel.State.DOWN && !changing && tunnel === this) onExternalDown?.invoke()
            }
        }
        changing = true
        try {
            tunnel = t
            backend.setState(t, Tunnel.State.UP, config)
        } finally {
            changing = false
        }
        Unit
    }

    override suspend fun down() = withContext(Dispatchers.IO) {
        val t = tunnel ?: return@withContext
        changing = true
        try {
            backend.setState(t, Tunnel.State.DOWN, null)
            tunnel = null
        } finally {
            changing = false
        }
    }

    override fun isUp(): Boolean {
        val t = tunnel ?: return false
        return backend.getState(t) == Tunnel.State.UP
    }

    /** Whether the system runs this VPN always-on; false when the service can't tell. */
    fun isAlwaysOn(): Boolean = try { backend.isAlwaysOn } catch (_: Exception) { false }

    fun isLockdown(): Boolean = try { backend.isLockdownEnabled } catch (_: Exception) { false }
}
