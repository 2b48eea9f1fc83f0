package com.syrodex.app.vpn

import com.syrodex.app.contract.VpnExit
import com.syrodex.app.contract.VpnStatus
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnController(
    private val scope: CoroutineScope,
    internal val api: VpnApi,
    private val serverUrl: suspend () -> String?,
    private val reach: suspend (String) -> Boolean,
    internal val t: VpnTimings,
) {
    private val mutex = Mutex()
    private val generation = AtomicInteger(0)
    private val lock = Any()
    private val wantLock = Any()
    private val kick = MutableStateFlow(0L)

    @Volatile internal var session: Session? = null

    // Exit voulu : écrit sous wantLock.
    @Volatile private var wanted: String? = null

    // Écrit sous wantLock avec `wanted`.
    @Volatile private var parked: String? = null

    val exits: StateFlow<List<VpnExit>> = MutableStateFlow<List<VpnExit>>(emptyList())

    private val _status = MutableStateFlow(VpnStatus())

    // false : l'hôte du tunnel est absent ou injoignable alors que l'exit semble en ligne.
    // Sinon la session est gardée et une perte d'exit est signalée dans le statut.
    private suspend fun keepForLostExit(s: Session): Boolean {
        val check = api.exitCheck(s.serverUrl, s.exit, t.healthProbeMs)
        // The exit check suspends, so the session may have ended or been replaced meanwhile; a
        // stale session is kept and left to its own flow.
        if (s.ended || session !== s) return true
        check.exits?.let { onExits(it) }
        val lost = check.state == ExitState.DOWN || check.state == ExitState.MISSING
        if (!lost) {
            val endpointHost = s.endpointHost ?: return false
            val reachable = try {
                reach(endpointHost)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (!reachable) return false
            // Rechecked because the reachability probe suspends too.
            if (s.ended || session !== s) return true
        }
        val message = VpnMessages.exitLost(s.target.city)
        set { cur ->
            if (cur.state == "connected" && cur.exit == s.exit) cur.copy(message = message) else cur
        }
        return true
    }

    private suspend fun refreshBackend(s: Session) {
        var message = "Tunnel actif"
        val ip = api.publicIp(s.serverUrl, t.healthProbeMs)
        if (ip == null) {
            message = "Serveur Norvale injoignable \u2014 le tunnel VPN, lui, reste actif."
        } else {
            val check = api.exitCheck(s.serverUrl, s.exit, t.healthProbeMs)
            check.exits?.let { onExits(it) }
            if (check.state == ExitState.DOWN || check.state == ExitState.MISSING) {
                message = VpnMessages.exitLost(s.target.city)
            }
        }
        // Status is only touched if this session is still current after the network calls.
        if (!s.ended && session === s) {
            set { cur ->
                if (cur.state != "connected") {
                    cur
                } else {
                    // L'IP déjà connue est gardée, sauf si elle manque ou vaut "indisponible".
                    val ipAfter = if (ip == null || cur.ipAfter != null && cur.ipAfter != "indisponible") cur.ipAfter else ip
                    cur.copy(message = message, ipAfter = ipAfter)
                }
            }
        }
    }

    private fun onExternalDown() {
        scope.launch {
            mutex.withLock {
                val current = session
                if (current != null && current.connected) {
                    synchronized(wantLock) {
                        // Cleared only if it still names the lost exit, so a newer choice
                        // survives.
                        if (wanted == current.exit) wanted = null
                    }
                    onTunnelLost(current, "Le VPN a \u00e9t\u00e9 coup\u00e9 par Android ou par une autre application VPN.")
                }
            }
        }
    }

    internal fun onAlwaysOn() {
        scope.launch {
            val state = _status.value.state
            // Always-on is ignored while a tunnel is up or being set up.
            if (state == "connected" || state == "connecting") return@launch
            val exit = preferredExit()
            // The generation bump makes any older retry loop or recovery see itself as superseded.
            val gen = synchronized(wantLock) {
                wanted = exit
                parked = null
                generation.incrementAndGet()
            }
            kick()
            retryLoop(exit, gen, emptyList())
        }
    }

    private suspend fun onTunnelLost(s: Session, message: String) {
        if (!s.ended && session === s) {
            teardown(s, false, message)
        }
    }

    private suspend fun recover(s: Session) {
        val exit = s.exit
        val gen: Int
        mutex.withLock {
            gen = s.generation
            if (s.ended || session !== s) return
            // Une génération plus récente a pris la main : on abandonne la reprise.
            if (gen != generation.get()) {
                s.recovering = false
                return
            }
            setState("connecting", exit, "Reconnexion\u2026", null)
            teardown(s, true, null, true)
        }
        // The retry loop runs after the mutex is released.
        retryLoop(exit, gen, t.recoverDelaysMs)
    }
}
