package com.syrodex.app.vpn

import com.wireguard.crypto.KeyPair
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Gestionnaire de connexion au VPN multi-saut : vérification de la sortie choisie,
 * enregistrement du pair auprès du serveur puis démarrage du tunnel WireGuard.
 */
internal class VpnController(
    private val platform: VpnPlatform,
    private val driver: TunnelDriver,
    private val keyGen: () -> KeyPair,
    private val serverUrl: suspend () -> String?,
    private val t: VpnTimings,
) {
    @Volatile
    private var session: Session? = null

    @Volatile
    private var wanted: String? = null

    private val scope = CoroutineScope(platform.supervisorContext())
    private val api = VpnApi(platform.ioDispatcher)

    private val generation = AtomicInteger(0)

    private val _selected = MutableStateFlow(VpnAutoConnect.DEFAULT_EXIT)

    private val wantLock = Any()

    companion object

    private enum class Outcome {
        CONNECTED,
        CANCELLED,
        FAILED,
        SILENT,
        DENIED,
    }

    private suspend fun doConnect(exit: String, gen: Int, autoConnect: Boolean): Outcome {
        val target = (if (VpnExits.isId(exit)) exitFor(exit) else null) ?: run {
            setState("error", null, "Sortie VPN invalide.", null)
            return Outcome.DENIED
        }
        // A newer connect request has bumped the generation, so this one stops before touching the
        // current tunnel.
        if (gen != generation.get()) return Outcome.CANCELLED
        val reusable = session
        if (reusable != null && reusable.connected && !reusable.ended) {
            // Tunnel déjà actif et sain : la sortie demandée est vérifiée avant de le remplacer.
            val reuseError = if (reusable.healthFailures > 0) {
                // A tunnel that has already failed health checks skips the exit check and is
                // rebuilt below.
                null
            } else {
                val check = api.exitCheck(reusable.serverUrl, exit, t.statusMs)
                if (gen != generation.get()) return Outcome.CANCELLED
                check.exits?.let { onExits(it) }
                when (check.state) {
                    ExitState.DOWN -> "Sortie indisponible, choisis-en une autre"
                    ExitState.MISSING -> "Cette sortie n’est plus proposée par le serveur : choisis-en une autre."
                    ExitState.UNKNOWN -> "Impossible de vérifier la sortie choisie : le VPN multi-saut n’est pas disponible pour le moment."
                    // An unreachable server does not keep the old tunnel. The rebuild below runs
                    // its own check and reports the failure there.
                    ExitState.UP, ExitState.UNREACHABLE -> null
                }
            }
            if (reuseError != null) {
                // Le tunnel existant est conservé : seul le message d'erreur est affiché.
                if (session === reusable && !reusable.ended) {
                    synchronized(wantLock) {
                        // The kept session is re-tagged with this generation, and `wanted` returns
                        // to its exit, unless a newer request arrived.
                        if (gen == generation.get()) {
                            reusable.generation = gen
                            wanted = reusable.exit
                        }
                    }
                    set { it.copy(exit = reusable.exit, message = reuseError) }
                }
                return Outcome.FAILED
            }
            setState("connecting", exit, "Préparation du tunnel…", null)
        }
        // Any existing session is torn down and unregistered before a new one is built, even when
        // permission turns out to be missing below.
        session?.let { teardown(it, wait = true, unregister = true) }
        // A non-null result means the tunnel could not be stopped. Auto-connect fails without
        // showing a message.
        if (settleUnstopped(false) != null) {
            if (!autoConnect) setState("error", exit, "Le tunnel WireGuard n’a pas pu être arrêté : il est peut-être encore actif — réessaie, ou redémarre Virelo.", null)
            return Outcome.FAILED
        }
        if (platform.needsPermission()) {
            set { it.copy(state = "permission", exit = exit, message = null, since = null) }
            return Outcome.DENIED
        }
        // L'échec de la persistance n'empêche pas la connexion.
        try {
            platform.saveExit(exit)
        } catch (e: Exception) {
        }
        _selected.value = exit
        val url = resolveServerUrl()
        val s = Session(target, gen, url)
        // The session is published before any network step.
        session = s
        setState("connecting", exit, "Préparation du tunnel…", null)
        try {
            abortable<Unit>(s) {
                setMessage("Vérification de la sortie…")
                val check = api.exitCheck(s.serverUrl, exit, t.statusMs)
                check.exits?.let { onExits(it) }
                when (check.state) {
                    ExitState.UP -> Unit
                    ExitState.UNREACHABLE -> throw VpnException("Serveur Virelo injoignable.")
                    ExitState.UNKNOWN -> throw VpnException("Impossible de vérifier la sortie choisie : le VPN multi-saut n’est pas disponible pour le moment.")
                    ExitState.MISSING -> throw VpnException("Cette sortie n’est plus proposée par le serveur : choisis-en une autre.")
                    ExitState.DOWN -> throw VpnException("Sortie indisponible, choisis-en une autre")
                }
                live(s)
                val pair = keyGen()
                val publicKey = pair.publicKey.toBase64()
                s.publicKey = publicKey
                setMessage("Enregistrement auprès du serveur…")
                val result = api.postPeer(s.serverUrl, exit, publicKey, t.registerMs)
                VpnApi.checkPeerStatus(result)
                // Set only after the peer status check passes.
                s.registered = true
                // The exit is looked up again, falling back to the target resolved at the start.
                val conf = PeerConfParser.parse(result.json, exitFor(exit) ?: target)
                s.gateway = PeerConfParser.gateway(conf)
                s.endpointHost = PeerConfParser.endpointHost(conf)
                live(s)
                setMessage("Démarrage du tunnel…")
                // Set before `up`, so a failure inside `up` still counts as started.
                s.started = true
                driver.up("syrodex-multi", pair, conf)
                live(s)
                waitConnected(s)
            }
            s.connected = true
            val now = System.currentTimeMillis()
            s.since = now
            setState("connected", exit, "Tunnel actif", now)
            startMonitor(s)
            synchronized(wantLock) {
                if (gen == generation.get()) {
                    wanted = exit
                }
            }
            alert(false)
            return Outcome.CONNECTED
        } catch (e: VpnCancelledException) {
            // Teardown runs under `NonCancellable` so it completes even though this coroutine is
            // being cancelled.
            withContext(NonCancellable) { teardown(s, wait = true) }
            return Outcome.CANCELLED
        } catch (e: CancellationException) {
            withContext(NonCancellable) { teardown(s, wait = true) }
            throw e
        } catch (e: Exception) {
            // A failure after an abort or a newer request counts as a cancellation, and no error
            // message is kept.
            val cancelled = s.aborted || s.generation != generation.get()
            val message = (e as? VpnException)?.message
                ?: "Android a refusé de démarrer le tunnel WireGuard — réessaie dans un instant."
            withContext(NonCancellable) {
                teardown(s, wait = true, desired = if (cancelled || autoConnect) null else message)
            }
            return when {
                cancelled -> Outcome.CANCELLED
                // A timeout is reported as `SILENT` only when `answeredAfter` is set. Other
                // timeouts are plain failures.
                e is TunnelSilentException && s.answeredAfter -> Outcome.SILENT
                else -> Outcome.FAILED
            }
        }
    }

    private class TunnelSilentException : VpnException(
        "Délai de connexion dépassé : le tunnel WireGuard ne répond pas.",
    )
}
