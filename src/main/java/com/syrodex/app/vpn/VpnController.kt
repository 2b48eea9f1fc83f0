package com.syrodex.app.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.provider.Settings

import com.syrodex.app.AppContainer
import com.syrodex.app.contract.VpnExit
import com.syrodex.app.contract.VpnStatus
import com.syrodex.app.core.SyrodexServer
import com.syrodex.app.core.Wake
import com.syrodex.app.service.NetWatch
import com.wireguard.android.backend.GoBackend
import com.wireguard.crypto.KeyPair

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Gestionnaire de connexion au VPN multi-saut : vérification de la sortie choisie,
 * enregistrement du pair auprès du serveur puis démarrage du tunnel WireGuard.
 */
class VpnController internal constructor(
    private val platform: VpnPlatform,
    internal val driver: TunnelDriver,
    http: VpnHttp,
    private val keyGen: () -> KeyPair,
    private val probe: suspend (String) -> Boolean,
    private val serverUrl: suspend () -> String,
    internal val timings: VpnTimings,
    private val scope: CoroutineScope,
    /** Clock in ms, for measuring how long the device slept while parked. */
    private val realClock: () -> Long = { System.nanoTime() / 1_000_000L },
    /** Whether a call is in progress; see [busy]. */
    private val callActive: () -> Boolean = { AppContainer.callInProgress() },
    /** Holds the CPU for a bounded quantum during backoff. */
    private val wake: Wake = Wake.NONE,
    private val reach: suspend (String) -> Boolean = { true },
) {
    constructor(context: Context) : this(context, GoBackendDriver(context), { DEFAULT_SERVER_URL })

    constructor(context: Context, driver: TunnelDriver, serverUrl: suspend () -> String) : this(
        AndroidVpnPlatform(context),
        driver,
        UrlConnectionHttp(),
        { KeyPair() },
        { true },
        serverUrl,
        VpnTimings(),
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }),
        { SystemClock.elapsedRealtime() },
        { AppContainer.callInProgress() },
        NetWatch.wake(context),
        { true },
    ) {
        // The system's always-on start is routed into this controller.
        GoBackend.setAlwaysOnCallback { onAlwaysOn() }
        watchNetwork(context)
    }

    /** Tunnel resté actif après un arrêt raté, avec de quoi retirer son pair côté serveur. */
    internal class Pending(val exit: String, val publicKey: String?, val serverUrl: String)

    private var alerted = false

    /** Changed under [wantLock]. */
    @Volatile
    private var parked: String? = null

    @Volatile
    private var parkedAt = 0L

    @Volatile
    private var parkedTimer: Job? = null

    @Volatile
    internal var session: Session? = null

    internal var unstopped: Pending? = null

    // Exit voulu : écrit sous wantLock.
    @Volatile
    private var wanted: String? = null  // the one outstanding user request

    internal val api = VpnApi(http)
    /** Verrou partagé ; le moniteur le prend pour [onTunnelLost]. */
    private val mutex = Mutex()
    private val generation = AtomicInteger(0)

    /** Invalide une récupération de l'IP publique devenue caduque. */
    private val ipSeq = AtomicInteger(0)
    private val lock = Any()

    /** État publié de la couche réseau VPN. */
    private val _status = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    private val _exits: MutableStateFlow<List<VpnExit>>

    /** Known exits, seeded from the saved list. */
    val exits: StateFlow<List<VpnExit>>

    private val _selected: MutableStateFlow<String>

    /** Selected exit, seeded from the saved choice checked against the known exits. */
    val selectedExit: StateFlow<String>

    // Init blocks run in declaration order, so _exits is set before _selected reads _exits.value.
    init {
        // Saved state is optional; a failed read is ignored.
        var saved: String? = null
        try {
            saved = platform.savedExits()
        } catch (_: Exception) {
        }
        _exits = MutableStateFlow(VpnExits.initial(saved))
        exits = _exits.asStateFlow()
        var savedSelected: String? = null
        try {
            savedSelected = platform.savedExit()
        } catch (_: Exception) {
        }
        // A saved choice is checked against the known exits before it is used.
        _selected = MutableStateFlow(VpnExits.retained(savedSelected, _exits.value))
        selectedExit = _selected.asStateFlow()
    }

    @Volatile
    private var exitsReadAt = Long.MIN_VALUE

    private val wantLock = Any()

    // Starts at -1, which no generation can match, because generation values start at 1.
    @Volatile
    private var parkedGen = -1

    @Volatile
    private var owedGen = -1

    private val alertLock = Any()
    private val networks = UnderlyingNetworks()
    private val wakeSeq = AtomicInteger(0)
    private val kick = MutableStateFlow(0L)

    init {
        // The backend can take the tunnel down on its own.
        driver.onExternalDown = { onExternalDown() }
    }

    private fun watchNetwork(context: Context) {
        // A failed registration is ignored, leaving the controller without network events.
        try {
            // The application context is used because the callback outlives the caller's context.
            val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
            connectivity?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    onNetworkEvent(
                        network.networkHandle,
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                        true,
                    )
                }

                override fun onLost(network: Network) {
                    // A lost network is reported as neither VPN nor available.
                    onNetworkEvent(network.networkHandle, false, false)
                }
            })
        } catch (_: Exception) {
        }
    }

    // Each call stores a new value because StateFlow does not re-emit a value equal to the current
    // one.
    private fun kick() {
        kick.update { it + 1L }
    }

    fun prepareIntent(): Intent? = platform.prepareIntent()

    /**
     * Safe to call from any coroutine: the work runs in the controller's scope under the mutex.
     */
    suspend fun connect(exit: String) {
        // Clearing the wanted and parked exits and bumping the generation under one lock means no
        // holder of wantLock sees the new generation beside an old wanted exit. Generations start
        // at 1 here, since the counter starts at 0.
        val gen = synchronized(wantLock) {
            wanted = null
            parked = null
            generation.incrementAndGet()
        }
        kick()
        // Clear the alert right away.
        alert(false)
        // Abort a session that is still connecting so the mutex frees sooner.
        val live = session
        if (live != null && !live.connected) {
            live.abort()
        }
        // The work runs in the controller's scope, so cancelling the caller only cancels its join;
        // the connect still finishes under the mutex.
        scope.launch {
            mutex.withLock { doConnect(exit, gen, false) }
        }.join()
    }

    suspend fun disconnect() {
        // Pending work is cancelled before waiting for the mutex.
        cancelPending()
        scope.launch {
            mutex.withLock { doDisconnect(false) }
        }.join()
    }

    /** Cancels pending work, then disconnects under the mutex and waits for it to finish. */
    suspend fun shutdown() {
        cancelPending()
        // Launched in scope and joined, so cancelling the caller cancels only the wait, not the
        // disconnect.
        scope.launch { mutex.withLock { doDisconnect(fast = true) } }.join()
    }

    fun preferredExit(): String = VpnExits.retained(safePlatform { platform.savedExit() }, _exits.value)

    fun refreshExits() {
        val now = System.nanoTime() / 1_000_000
        val last = exitsReadAt
        // Skips a read within 5 s of the last one. nanoTime is monotonic, so wall-clock changes
        // cannot block it. Example: read at 10_000 ms, a call at 14_999 is skipped and one at
        // 15_000 proceeds. The stamp is taken before the request, so a failed request also blocks
        // reads for 5 s.
        if (last != Long.MIN_VALUE && now - last in 0 until EXITS_REFRESH_MS) return
        exitsReadAt = now
        scope.launch {
            api.exitCheck(resolveServerUrl(), _selected.value, timings.statusMs).exits?.let(::onExits)
        }
    }
    private fun onExits(list: List<VpnExit>) {
        _exits.value = list
        safePlatform { platform.saveExits(VpnExits.toCache(list)) }
        _selected.value = VpnExits.retained(safePlatform { platform.savedExit() }, list)
    }

    private fun exitFor(id: String): VpnExit? =
        VpnExits.find(_exits.value, id) ?: VpnExits.builtIn(id)

    /** A platform implementation may throw. Treat it as absent, not as a crash. */
    private inline fun <T> safePlatform(block: () -> T?): T? = try { block() } catch (_: Exception) { null }

    fun nudge() { session?.fastProbes = 3 }
    /** Underlying network bound or changed: wake now, speed up probing and
     * resume a parked session. */
    fun onNetworkAvailable() { wakeSeq.incrementAndGet(); kick(); nudge(); resumeParked() }
    fun onNetworkLost() { nudge() }
    /** The edge decision lives in [UnderlyingNetworks]; this only folds the
     * resulting edge into the two actions above. */
    internal fun onNetworkEvent(id: Long, underlyingVpn: Boolean, satisfied: Boolean) {
        if (satisfied) {
            if (networks.available(id, underlyingVpn)) onNetworkAvailable()
        } else {
            if (networks.lost(id)) onNetworkLost()
        }
    }
    /** A real network event resumes a parked session too, with no silent attempts. */
    private fun resumeParked() { unpark(onlyGen = null, silentStart = 0) }
    fun onForeground() {
        val gen = generation.get()
        if (parked == null) return
        val nap = realClock() - parkedAt
        // A negative nap means the clock went backwards; it is treated as a long enough nap rather
        // than waiting.
        if (nap < 0 || nap >= timings.parkedForegroundGapMs) {
            // Remember that a call blocked this generation so the parked timer polls at the call
            // interval.
            if (busy()) { owedGen = gen; return }
            unpark(onlyGen = null, silentStart = timings.blockedAttempts - 1)
        }
    }
    /** The app or its call screen came into view (true) or left it (false). */
    fun setForeground(visible: Boolean) { if (visible) onForeground() }
    fun onWake() { checkParked(parkedGen) }
    private fun busy(): Boolean = try { callActive() } catch (_: Exception) { false }
    private fun unpark(onlyGen: Int?, silentStart: Int) {
        val (exit, gen) = synchronized(wantLock) {
            val stopped = parked ?: return
            // A timer-driven resume only applies to the generation it parked; null, from a network
            // or foreground event, resumes regardless.
            if (onlyGen != null && onlyGen != generation.get()) return
            parked = null
            wanted = stopped
            // The new generation makes older timers and retry loops see a mismatch and stop, since
            // checkParked returns false on it.
            stopped to generation.incrementAndGet()
        }
        // Wake whatever waits on the kick.
        kick()
        val asleep = silentStart > 0
        // A silent retry holds the CPU for one slice so it can get going.
        if (asleep) holdAwake(timings.parkedWakeSliceMs)
        scope.launch { retryLoop(exit, gen, emptyList(), silentStart, asleep) }
    }
    private fun onParked(gen: Int) {
        parkedTimer?.cancel()
        parkedTimer = scope.launch {
            do {
                val remaining = timings.parkedRetryMs - (realClock() - parkedAt)
                // While a call holds the retry back, poll at the call interval instead.
                val sleep = if (owedGen == gen) timings.parkedCallPollMs
                            else remaining.coerceIn(1, timings.parkedTickMs)
                delay(sleep)
            } while (checkParked(gen))
        }
        alert(true)
    }
    /** True while the parked session should keep waiting. */
    private fun checkParked(gen: Int): Boolean {
        if (parked == null || gen != generation.get()) return false
        val clock = realClock()
        // Still within the nap and not held back by a call: keep waiting.
        if (owedGen != gen && (clock - parkedAt) in 0 until timings.parkedRetryMs) return true
        if (busy()) { owedGen = gen; return true }
        // Resume with the blocked attempts already counted, so the server
        // gets no fresh budget.
        unpark(onlyGen = gen, silentStart = timings.blockedAttempts - 1)
        return false
    }
    /**
     * Holds the CPU awake in slices until [VpnTimings.parkedWakeMs] has passed.
     */
    private fun keepAwake(): Job = scope.launch {
        val deadline = realClock() + timings.parkedWakeMs
        while (true) {
            val left = deadline - realClock()
            if (left <= 0) return@launch
            val slice = minOf(timings.parkedWakeSliceMs, left)
            holdAwake(slice)
            // Refresh at half the slice so a held grant never lapses here.
            delay(maxOf(1L, minOf(timings.parkedWakeSliceMs / 2, left)))
        }
    }
    private fun holdAwake(ms: Long) {
        try { wake.hold(ms) } catch (_: Exception) { /* an unheld wakelock is not worth a crash */ }
    }
    private fun alert(on: Boolean) {
        synchronized(alertLock) {
            // Only report a change.
            if (alerted == on) return
            alerted = on
            platform.stoppedAlert(on)
        }
    }
    /** The OS intent that opens the system VPN settings (always-on). */
    fun systemVpnSettingsIntent(): Intent = Intent(Settings.ACTION_VPN_SETTINGS)
    /** Whether this VPN is always-on at the OS level. */
    fun isAlwaysOn(): Boolean = (driver as? GoBackendDriver)?.isAlwaysOn() ?: false
    fun isLockdown(): Boolean = (driver as? GoBackendDriver)?.isLockdown() ?: false
    private fun set(transform: (VpnStatus) -> VpnStatus) {
        val (old, new) = synchronized(lock) {
            val old = _status.value
            val candidate = transform(old)
            val new = when {
                // Entering connected or disconnected drops the IP so a value from the earlier
                // session is never shown; a fresh fetch starts below.
                candidate.state == "connected" && old.state != "connected" -> candidate.copy(ipAfter = null)
                candidate.state == "disconnected" && old.state != "disconnected" -> candidate.copy(ipAfter = null)
                else -> candidate
            }
            _status.value = new
            if (new.state == "connecting" || new.state == "connected") {
                // An exit missing from the list and built-ins still reports, using its id as both
                // name fields.
                new.exit?.let { exit -> platform.sessionActive(exitFor(exit) ?: VpnExit(exit, exit, "", "", 0.0, 0.0), new.state == "connected") }
            } else {
                platform.sessionEnded()
            }
            old to new
        }
        // Started outside the lock so the fetch never runs while holding it.
        if (new.state == "connected" && old.state != "connected") launchIpFetch(3)
        if (new.state != "connected" && old.state == "connected") ipSeq.incrementAndGet()
    }

    internal fun setState(
        state: String,
        exit: String?,
        message: String?,
        since: Long?,
    ) {
        set {
            it.copy(
                state = state,
                mode = if (exit != null) "multi" else null,
                message = message,
                since = since,
                exit = exit,
            )
        }
    }

    // ---- session bookkeeping ------------------------------------------------

    /** Throws [VpnCancelledException] once [s] was aborted or superseded by a newer generation. */
    internal fun live(s: Session) {
        if (s.aborted || s.generation != generation.get()) throw VpnCancelledException()
    }

    private fun cancelPending() {
        synchronized(wantLock) {
            wanted = null
            parked = null
            // Bumping the generation makes live() reject every session started before this call.
            generation.incrementAndGet()
        }
        kick()
        alert(false)
        session?.abort()
    }

    /**
     * Session-scoped work: aborting the session cancels the running block. Throws
     * [VpnCancelledException] when the session went away, so callers can tell it apart; an error
     * thrown by the work itself is re-thrown rather than masked.
     */
    private suspend fun <T : Any?> Session.abortable(block: suspend () -> T): T {
        try {
            return coroutineScope {
                val scope = this
                work = scope.coroutineContext[Job]
                // Checked after installing work, so an abort that landed before the hook existed
                // still stops the block.
                live(this@abortable)
                block()
            }
        } catch (ce: CancellationException) {
            // Cancellation caused by an abort or a newer generation becomes VpnCancelledException;
            // any other cancellation, such as the caller's own, passes through unchanged.
            if (aborted || generation != this@VpnController.generation.get()) throw VpnCancelledException()
            throw ce
        } finally {
            // Cleared so a later abort cannot cancel a scope that has already finished.
            work = null
        }
    }

    /** The configured server URL, or the default one when it is missing, invalid or forgotten. */
    private suspend fun resolveServerUrl(): String {
        val raw = try {
            serverUrl()
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; only ordinary lookup failures fall back to
            // the default URL.
            throw e
        } catch (e: Exception) {
            null
        }
        return VpnApi.normalizeServerUrl(raw)?.takeUnless { SyrodexServer.isForgotten(it) }
            ?: "https://vpn-default.example"
    }

    // =========================================================================
    // Status + alerts
    // =========================================================================

    internal fun setMessage(message: String?) {
        set { it.copy(message = message) }
    }

    /** Résultat d'une tentative de connexion. */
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
                val check = api.exitCheck(reusable.serverUrl, exit, timings.statusMs)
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
        session?.let { teardown(it, voluntary = true, silent = true) }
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
            s.abortable<Unit> {
                setMessage("Vérification de la sortie…")
                val check = api.exitCheck(s.serverUrl, exit, timings.statusMs)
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
                val result = api.postPeer(s.serverUrl, exit, publicKey, timings.registerMs)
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
            withContext(NonCancellable) { teardown(s, voluntary = true) }
            return Outcome.CANCELLED
        } catch (e: CancellationException) {
            withContext(NonCancellable) { teardown(s, voluntary = true) }
            throw e
        } catch (e: Exception) {
            // A failure after an abort or a newer request counts as a cancellation, and no error
            // message is kept.
            val cancelled = s.aborted || s.generation != generation.get()
            val message = (e as? VpnException)?.message
                ?: "Android a refusé de démarrer le tunnel WireGuard — réessaie dans un instant."
            doConnectBlockTeardown(this, s, cancelled, message, autoConnect)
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

    private suspend fun waitConnected(s: Session) {
        fun elapsed(since: Long): Long = (System.nanoTime() - since) / 1_000_000

        val timeout = timings.connectMs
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
                val remaining = timings.statusMs.toLong().coerceAtMost(timeout - elapsed(start))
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
            delay(timings.pollMs)
        }
        // A gateway that answered but whose exit stayed unverified gets its own message; otherwise
        // the tunnel counts as silent.
        if (confirmed && sawUnknown) {
            throw VpnException("Impossible de vérifier la sortie choisie : le VPN multi-saut n’est pas disponible pour le moment.")
        }
        throw TunnelSilentException()
    }

    private fun startMonitor(s: Session) {
        s.monitor = scope.launch {
            while (!s.ended && session === s) {
                delay(timings.monitorMs)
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
        if (!inGrace && s.ticks % timings.healthEvery != 0) {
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
        if (s.healthFailures < timings.healthFailures || s.recovering) {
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

    // false : l'hôte du tunnel est absent ou injoignable alors que l'exit semble en ligne.
    // Sinon la session est gardée et une perte d'exit est signalée dans le statut.
    private suspend fun keepForLostExit(s: Session): Boolean {
        val check = api.exitCheck(s.serverUrl, s.exit, timings.healthProbeMs)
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
        val ip = api.publicIp(s.serverUrl, timings.healthProbeMs)
        if (ip == null) {
            message = "Serveur Norvale injoignable \u2014 le tunnel VPN, lui, reste actif."
        } else {
            val check = api.exitCheck(s.serverUrl, s.exit, timings.healthProbeMs)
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
                    val ipAfter = if (ip == null || cur.ipAfter != null && cur.ipAfter != IP_UNAVAILABLE) cur.ipAfter else ip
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
        retryLoop(exit, gen, timings.recoverDelaysMs)
    }

    /**
     * Reconnects with back-off: first the [first] delays, then the timings' keep delays.
     * Parks the exit when the user still wants it and enough consecutive attempts stayed silent.
     */
    private suspend fun retryLoop(
        exit: String, gen: Int,
        first: List<Long>,
        // Silent attempts already counted before this loop started.
        silentStart: Int = 0,
        awake: Boolean = false,
    ) {
        var idx = 0
        var silent = silentStart
        while (true) {
            if (gen != generation.get()) return
            // Read before the attempt so that a wake-up during the attempt shows up later in the
            // parking check and in waitRetry.
            val woke = wakeSeq.get()
            val attended = wanted == exit  // the user still asks for this exit
            // Unattended and past the first delays: this is the last attempt.
            val cycle1 = !attended && idx >= first.size
            val outcome = mutex.withLock {
                // Re-check after taking the mutex, because a newer generation may have started
                // while this one waited; the return leaves the whole loop and releases the mutex.
                if (gen != generation.get()) return
                // Keep the device awake only during the first attempt of an awake retry.
                val key = if (awake && idx == 0) keepAwake() else null
                val outcome = try {
                    doConnect(exit, gen, autoConnect = !cycle1)
                } finally {
                    // Runs even when doConnect throws, so the keep-awake is always released.
                    key?.cancel()
                }
                if ((outcome == Outcome.FAILED || outcome == Outcome.SILENT) && !cycle1 && gen == generation.get()) {
                    // Enough consecutive silent attempts: the network blocks the tunnel, so park it.
                    if (outcome == Outcome.SILENT && attended && silent + 1 >= timings.blockedAttempts) {
                        val isParked = synchronized(wantLock) {
                            // Parking happens only for the current generation, checked under the
                            // same lock that guards wanted.
                            if (gen != generation.get()) return
                            // A wake-up raised during the attempt keeps the exit wanted.
                            if (wakeSeq.get() == woke) {
                                if (wanted == exit) wanted = null
                                parkedAt = realClock()
                                parkedGen = gen
                                parked = exit
                                true
                            } else {
                                false
                            }
                        }
                        if (isParked) {
                            setState(
                                "error", exit,
                                "Le réseau bloque le VPN (UDP) : le serveur Veltrio répond, mais le tunnel WireGuard ne passe pas. " +
                                    "Essaie un autre réseau (Wi-Fi ou données mobiles) : nouvel essai automatique au prochain changement de réseau, " +
                                    "et environ toutes les 15 minutes (plus espacé quand l’écran est éteint ; jamais pendant un appel).",
                                null
                            )
                            onParked(gen)
                            return
                        }
                    }
                    setState(
                        "connecting", exit,
                        if (idx < first.size) "Reconnexion…"
                        else "Tunnel non établi — nouvelle tentative automatique (dès le retour du réseau)…",
                        null
                    )
                }
                outcome
            }
            when (outcome) {
                Outcome.CONNECTED, Outcome.CANCELLED -> return
                Outcome.DENIED -> {
                    // Clear wanted only if it still names this exit, so a newer choice is kept.
                    synchronized(wantLock) { if (wanted == exit) wanted = null }
                    return
                }
                Outcome.FAILED, Outcome.SILENT -> {}
            }
            if (cycle1) return
            // A FAILED attempt resets the count, so only consecutive silent attempts lead to
            // parking.
            silent = if (outcome == Outcome.SILENT) silent + 1 else 0
            // With first of size 3 and keepDelaysMs [a, b, c], idx 3 waits a, idx 4 waits b, and
            // idx 5 or more waits c. keepDelaysMs must not be empty once idx reaches first.size.
            val delayMs = if (idx < first.size) first[idx] else timings.keepDelaysMs[min(idx - first.size, timings.keepDelaysMs.lastIndex)]
            idx++
            // A wake-up during the wait restarts from the first delay.
            val firstWoke = waitRetry(delayMs, gen, woke)
            if (firstWoke) {
                idx = 0
                silent = 0
            }
        }
    }

    /**
     * Waits up to [ms] before the next attempt. Returns true when a wake-up moved [wakeSeq]
     * away from [woke]; stops early when [gen] is no longer the current generation.
     */
    private suspend fun waitRetry(ms: Long, gen: Int, woke: Int): Boolean {
        val start = System.nanoTime()
        val deadline = start + ms * 1_000_000
        // After a wake-up, keep waiting until this shorter deadline before returning true.
        val pollDeadline = start + kotlin.math.min(ms, timings.pollMs * 2L) * 1_000_000
        while (gen == generation.get()) {
            val now = System.nanoTime()
            if (now >= deadline) break
            if (wakeSeq.get() != woke) {
                if (now >= pollDeadline) return true
                // The extra 1 ms covers the millisecond rounding-down, so the next pass is past
                // pollDeadline.
                kotlinx.coroutines.delay(((pollDeadline - now) / 1_000_000) + 1)
                continue
            }
            // Read the kick value before re-checking, so a kick arriving after the check still
            // ends the wait below.
            val seen = kick.value
            if (gen != generation.get() || wakeSeq.get() != woke) continue
            // Sleep until the kick flow changes or the deadline passes.
            kotlinx.coroutines.withTimeoutOrNull((deadline - now) / 1_000_000 + 1) {
                kick.first { it != seen }
            }
        }
        // On the deadline or a generation change, this still reports any wake-up that happened.
        return wakeSeq.get() != woke
    }

    /** Déclenche la récupération de l'IP publique en différé (fire-and-forget), en [attempts] tentatives. */
    private fun launchIpFetch(attempts: Int) {
        val seq = ipSeq.incrementAndGet()
        scope.launch { fetchIp(attempts, seq) }
    }

    private suspend fun fetchIp(attempts: Int, seq: Int) {
        // With attempts = 3, the fetch waits ipRetryMs twice, before the second and third tries.
        // With 0 attempts, it goes straight to the fallback.
        repeat(attempts) { index ->
            if (index > 0) delay(timings.ipRetryMs)
            // A newer launchIpFetch bumps ipSeq, so this fetch stops before calling the server and
            // drops its result.
            if (seq != ipSeq.get()) return
            val ip = api.publicIp(resolveServerUrl(), timings.ipTimeoutMs)
            // Checked again after the call, so a slow answer cannot overwrite the result of a
            // newer fetch.
            if (seq != ipSeq.get()) return
            // The IP is written only while still connected; a fetch that lands after a disconnect
            // changes nothing.
            if (ip != null) { set { st -> if (st.state == "connected") st.copy(ipAfter = ip) else st }; return }
        }
        // Only the latest fetch writes the fallback, and only while connected.
        if (seq == ipSeq.get()) set { st -> if (st.state == "connected") st.copy(ipAfter = IP_UNAVAILABLE) else st }
    }

    /** Une session, une connexion. */
    class Session(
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
                if (fast) timings.shutdownUnregisterMs else timings.unregisterMs,
                1,
                timings.unregisterRetryMs,
            )
        }
        return null
    }

    /**
     * Démonte la session [s] une seule fois : arrête sa surveillance, annule son travail puis
     * termine le démontage hors annulation.
     */
    internal suspend fun teardown(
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
        withContext(NonCancellable) { VpnControllerTeardown(voluntary, silent, this@VpnController, s, fast, error).run() }
    }

    companion object {
        const val DEFAULT_SERVER_URL = "https://vpn.example"
        const val EXITS_REFRESH_MS = 5000L
        const val IP_UNAVAILABLE = "indisponible"
        const val TUNNEL_NAME = "tunnel-multi"
    }
}
