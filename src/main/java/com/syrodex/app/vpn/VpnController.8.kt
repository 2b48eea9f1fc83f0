package com.syrodex.app.vpn

import com.syrodex.app.contract.VpnExit
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnController(
    private val api: VpnApi,
    private val driver: TunnelDriver,
    private val serverUrl: suspend () -> String,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val t: VpnTimings,
) {
    /** Portée du contrôleur. */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    /** État publié de la couche réseau VPN. */
    private val _status = MutableStateFlow(initialStatus())

    /** Tunnel resté actif après un arrêt raté, avec de quoi retirer son pair côté serveur. */
    private class Pending(val exit: String, val publicKey: String?, val serverUrl: String)

    @Volatile private var session: Session? = null
    private var unstopped: Pending? = null

    private val generation = AtomicInteger(0)

    /** Invalide une récupération de l'IP publique devenue caduque. */
    private val ipSeq = AtomicInteger(0)

    /** Résultat d'une tentative de connexion. */
    private enum class Outcome { CONNECTED, CANCELLED, FAILED, SILENT, DENIED }

    /** Déclenche la récupération de l'IP publique en différé (fire-and-forget), en [attempts] tentatives. */
    private fun launchIpFetch(attempts: Int) {
        val seq = ipSeq.incrementAndGet()
        scope.launch { fetchIp(attempts, seq) }
    }

    private suspend fun fetchIp(attempts: Int, seq: Int) {
        // With attempts = 3, the fetch waits ipRetryMs twice, before the second and third tries.
        // With 0 attempts, it goes straight to the fallback.
        repeat(attempts) { index ->
            if (index > 0) delay(t.ipRetryMs)
            // A newer launchIpFetch bumps ipSeq, so this fetch stops before calling the server and
            // drops its result.
            if (seq != ipSeq.get()) return
            val ip = api.publicIp(resolveServerUrl(), t.ipTimeoutMs)
            // Checked again after the call, so a slow answer cannot overwrite the result of a
            // newer fetch.
            if (seq != ipSeq.get()) return
            // The IP is written only while still connected; a fetch that lands after a disconnect
            // changes nothing.
            if (ip != null) { set { st -> if (st.state == "connected") st.copy(ip = ip) else st }; return }
        }
        // Only the latest fetch writes the fallback, and only while connected.
        if (seq == ipSeq.get()) set { st -> if (st.state == "connected") st.copy(ip = "indisponible") else st }
    }

    companion object

    /** Une session, une connexion. */
    private class Session(
        val target: VpnExit,
        @Volatile var generation: Int,
        val serverUrl: String,
    ) {
        val exit: String get() = target.id
        /** Le pair est-il enregistré côté serveur ? */
        var registered: Boolean = false
        /** Clé publique du pair (null tant qu'aucune n'est connue). */
        var publicKey: String? = null
        var started: Boolean = false
        var answeredAfter: Boolean = false
        var connected: Boolean = false
        var endpointHost: String? = null
        var gateway: String? = null
        var since: Long? = null
        var ticks = 0
        @Volatile var fastProbes = 0
        @Volatile var healthFailures = 0
        /** La session a déjà été démontée. */
        @Volatile var ended: Boolean = false
        @Volatile var aborted: Boolean = false
        @Volatile var recovering: Boolean = false
        @Volatile var work: Job? = null
        @Volatile var monitor: Job? = null

        /** Marque la session abandonnée et annule son travail. */
        fun abort() {
            aborted = true
            work?.cancel()
        }
    }

    private class TunnelSilentException :
        VpnException("Délai de connexion dépassé : le tunnel WireGuard ne répond pas.")

    /**
     * Déconnexion volontaire : démonte la session courante, sinon tente d'arrêter un tunnel resté
     * actif.
     */
    private suspend fun doDisconnect(fast: Boolean) {
        val current = session

        if (current != null) {
            teardown(current, voluntary = true, fast = fast)
        } else {
            val failure = settleUnstopped(fast)
            if (failure != null) {
                setState(
                    "error",
                    failure.exit,
                    "Le tunnel WireGuard n’a pas pu être arrêté : il est peut-être encore actif — réessaie, ou redémarre Velmora.",
                    null,
                )
            } else if (_status.value.state != "disconnected") {
                setState("disconnected", null, null, null)
            }
        }
    }

    /**
     * Tente d'arrêter un tunnel resté actif. Renvoie le [Pending] si l'arrêt échoue ; sinon retire
     * le pair côté serveur et renvoie null.
     */
    private suspend fun settleUnstopped(fast: Boolean): Pending? {
        val pending = unstopped ?: return null
        try {
            driver.down()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // L'arrêt a échoué : le pending reste en place.
            return pending
        }
        // The pending tunnel is cleared only once down() succeeded. A failure keeps it for a later
        // retry.
        unstopped = null
        pending.publicKey?.let {
            api.deletePeer(
                pending.serverUrl,
                pending.exit,
                it,
                if (fast) t.shutdownUnregisterMs else t.unregisterMs,
                1,
                t.unregisterRetryMs,
            )
        }
        return null
    }

    /**
     * Démonte la session [s] une seule fois : arrête sa surveillance, annule son travail puis
     * termine le démontage hors annulation.
     */
    private suspend fun teardown(
        s: Session,
        voluntary: Boolean,
        error: String? = null,
        silent: Boolean = false,
        fast: Boolean = false,
    ) {
        // The flag is set before any suspension, so a second teardown of the same session returns
        // at once.
        if (s.ended) return
        s.ended = true
        s.monitor?.cancel()
        s.monitor = null
        s.abort()
        // Le démontage s'achève même si l'appelant est annulé.
        withContext(NonCancellable) { teardownBody(voluntary, silent, s, fast, error) }
    }
}
