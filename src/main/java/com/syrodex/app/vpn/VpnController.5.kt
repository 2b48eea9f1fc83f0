package com.syrodex.app.vpn

import com.syrodex.app.contract.VpnExit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnController(
    private val driver: TunnelDriver,
    private val serverUrl: suspend () -> String,
    private val t: VpnTimings,
    private val scope: CoroutineScope,
    private val probe: suspend (gateway: String) -> Boolean,
) {

    @Volatile private var session: Session? = null
    private val api = VpnApi()
    /** Verrou partagé ; le moniteur le prend pour [onTunnelLost]. */
    private val mutex = Mutex()
    private val lock = Any()
    val exits: StateFlow<List<VpnExit>> = MutableStateFlow(emptyList())

    private suspend fun waitConnected(s: Session) {
        fun elapsed(since: Long): Long = (System.nanoTime() - since) / 1_000_000

        val timeout = t.connectMs
        val start = System.nanoTime()
        val gw = s.gateway ?: throw VpnException("Réponse invalide du serveur VPN.")

        var confirmed = false
        // La sortie a répondu UNKNOWN/UNREACHABLE au moins une fois après la sonde réussie.
        var sawUnknown = false
        var announced = false
        while (true) {
            live(s)
            if (!driver.isUp()) {
                throw VpnException("Le tunnel WireGuard s’est arrêté pendant son démarrage.")
            }
            if (!announced) {
                setMessage("Vérification de la connexion…")
                announced = true
            }

            if (!confirmed) {
                // Probes only while connect time remains. Once confirmed, the gateway is not
                // probed again and only the exit status is polled.
                confirmed = elapsed(start) < timeout && probe(gw)
                live(s)
            }
            if (confirmed) {
                // Caps the status request at the connect time still left. For example, with
                // statusMs 3000, connectMs 10000 and 8500 ms elapsed, it waits 1500 ms; at 0 or
                // less it counts as UNKNOWN without a request.
                val remaining = t.statusMs.coerceAtMost(timeout - elapsed(start))
                val status = if (remaining > 0) {
                    api.exitCheck(s.serverUrl, s.exit, remaining.toInt())
                } else {
                    ExitCheck(ExitState.UNKNOWN, null)
                }
                live(s)
                // Exit list is published whatever the state.
                status.exits?.let(::onExits)
                when (status.state) {
                    ExitState.UP -> return
                    ExitState.DOWN, ExitState.MISSING ->
                        throw VpnException("Sortie indisponible, choisis-en une autre")
                    ExitState.UNKNOWN, ExitState.UNREACHABLE -> sawUnknown = true
                }
            }
            if (elapsed(start) >= timeout) break
            delay(t.pollMs)
        }
        // A gateway that answered but whose exit stayed unverified gets its own message; otherwise
        // the tunnel counts as silent.
        if (confirmed && sawUnknown) {
            throw VpnException("Impossible de vérifier la sortie choisie : le VPN multi-saut n’est pas disponible pour le moment.")
        }
        throw TunnelSilentException()
    }

    private class TunnelSilentException : VpnException("Délai de connexion dépassé : le tunnel WireGuard ne répond pas.")

    private fun startMonitor(s: Session) {
        s.monitor = scope.launch {
            while (!s.ended && session === s) {
                delay(t.monitorMs)
                // Checked again after the delay because the session may end or be replaced while
                // waiting.
                if (s.ended || session !== s) break

                monitorTick(s)
            }
        }
    }

    /**
     * Un passage du moniteur. Ne fait jamais la reprise elle-même : quand la
     * sonde de santé échoue trop souvent, elle lance [recover] sur [scope].
     */
    internal suspend fun monitorTick(s: Session) {
        // Tunnel arrêté : traité sous le verrou partagé.
        if (!driver.isUp()) {
            // Runs in its own coroutine under the shared mutex, so this tick returns without
            // waiting for the lock.
            scope.launch {
                mutex.withLock {
                    onTunnelLost(s, "Le tunnel VPN s’est interrompu.")
                }
            }
            return
        }

        s.ticks++
        // Sondes rapprochées : sonde à chaque tour.
        val inGrace = s.fastProbes > 0
        if (inGrace) s.fastProbes--
        if (!inGrace && s.ticks % t.healthEvery != 0) {
            return // sondes de santé espacées
        }

        val gw = s.gateway ?: return
        val alive = probe(gw)
        if (s.ended || session !== s) return // session terminée ou remplacée pendant la sonde

        // Sonde OK : le compteur d'échecs repart à zéro.
        if (alive) {
            s.healthFailures = 0

            refreshBackend(s)
            return
        }
        s.healthFailures++
        if (s.healthFailures < t.healthFailures || s.recovering) {
            return // pas encore assez d'échecs / reprise déjà en cours
        }

        if (keepForLostExit(s)) return
        // Re-vérifier après keepForLostExit : la session a pu changer entre-temps.
        if (s.ended || session !== s || s.recovering) return

        // Set before launching so later ticks, which check recovering, never start a second
        // recovery.
        s.recovering = true
        scope.launch { recover(s) }
    }

}
