package com.syrodex.app.vpn

import android.content.Intent
import android.provider.Settings
import com.syrodex.app.contract.VpnExit
import com.syrodex.app.contract.VpnStatus
import com.syrodex.app.core.Wake
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 2 of 8 of the VpnController class. This part covers exit lists and their
// caching, parking and waking the tunnel, keeping the device awake, alerts, and setting the status.
// Members used here but declared in other parts:
//   private fun kick()
//   private suspend fun resolveServerUrl(): String
//   private fun cancelPending()
//   private suspend fun retryLoop(exit: String, gen: Int, first: List<Long>, silentStart: Int, awake: Boolean)
//   private suspend fun doDisconnect(fast: Boolean)
//   private fun launchIpFetch(attempts: Int)
//   class Session
class VpnController(
    internal val driver: TunnelDriver,
    internal val api: VpnApi,
    private val platform: VpnPlatform,
    private val scope: CoroutineScope,
    private val timings: VpnTimings,
    /** Whether a call is in progress; see [busy]. */
    private val callActive: () -> Boolean,
    /** Clock in ms, for measuring how long the device slept while parked. */
    private val realClock: () -> Long,
    /** Holds the CPU for a bounded quantum during backoff. */
    private val wake: Wake,
    private val networks: UnderlyingNetworks,
) {
    private val mutex = Mutex()
    private val generation = AtomicInteger(0)
    private val ipSeq = AtomicInteger(0)
    private val lock = Any()
    private val _status = MutableStateFlow(VpnStatus())
    private var alerted = false
    private val alertLock = Any()
    private val wakeSeq = AtomicInteger(0)
    private val kick = MutableStateFlow(0L)
    @Volatile internal var session: Session? = null
    private val _exits = MutableStateFlow<List<VpnExit>>(emptyList())
    val exits: StateFlow<List<VpnExit>> = _exits.asStateFlow()
    private val _selected = MutableStateFlow(preferredExit())
    @Volatile private var exitsReadAt = Long.MIN_VALUE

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
        if (last != Long.MIN_VALUE && now - last in 0 until 5_000L) return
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

    fun nudge() { session?.setFastProbes(3) }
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
    fun onWake() { checkParked(parkedGen) }
    @Volatile private var wanted: String? = null
    private val wantLock = Any()
    /** Changed under [wantLock]. */
    @Volatile private var parked: String? = null
    @Volatile private var parkedAt = 0L
    @Volatile private var parkedGen = 0
    @Volatile private var owedGen = 0
    @Volatile private var parkedTimer: Job? = null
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
                candidate.state == "connected" && old.state != "connected" -> candidate.copy(ip = null)
                candidate.state == "disconnected" && old.state != "disconnected" -> candidate.copy(ip = null)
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

    private fun setState(
        state: String?,
        exit: String?,
        message: String?,
        since: Long?,
    ) {
        set {
            it.copy(
                state = state,
                exit = if (exit != null) "multi" else null,
                message = message,
                since = since,
                error = false,
                selectedExit = exit,
            )
        }
    }
}
