package com.syrodex.app.vpn

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnController(
    internal val t: VpnTimings,
    private val scope: CoroutineScope,
    private val realClock: () -> Long,
) {

    @Volatile
    private var parked: String? = null

    @Volatile
    private var parkedAt: Long = 0L

    @Volatile
    private var wanted: String? = null

    private val mutex = Mutex()
    private val generation = AtomicInteger()
    private val lock = Any()
    private val wantLock = Any()

    @Volatile
    private var parkedGen: Int = 0

    private val wakeSeq = AtomicInteger()
    private val kick = MutableStateFlow(0L)

    private enum class Outcome { CONNECTED, CANCELLED, FAILED, SILENT, DENIED }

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
                    doConnect(exit, gen, quiet = !cycle1)
                } finally {
                    // Runs even when doConnect throws, so the keep-awake is always released.
                    key?.cancel()
                }
                if ((outcome == Outcome.FAILED || outcome == Outcome.SILENT) && !cycle1 && gen == generation.get()) {
                    // Enough consecutive silent attempts: the network blocks the tunnel, so park it.
                    if (outcome == Outcome.SILENT && attended && silent + 1 >= t.blockedAttempts) {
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
            val delayMs = if (idx < first.size) first[idx] else t.keepDelaysMs[min(idx - first.size, t.keepDelaysMs.lastIndex)]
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
        val pollDeadline = start + kotlin.math.min(ms, t.pollMs * 2L) * 1_000_000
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

}
