package com.syrodex.app.profile

import com.syrodex.app.core.AppStore
import com.syrodex.app.core.Logic
import com.syrodex.app.crypto.Codec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

class ProfileSync(
    internal val store: AppStore,
    internal val port: Port,
    private val now: () -> Long,
) {
    /** What the profile-photo layer needs from the client: outbound transport,
     *  message timestamps and a coroutine scope. */
    interface Port {
        fun nextTs(): Long

        /** Sends a direct-message payload. */
        suspend fun sendDm(to: String, payload: JSONObject)

        /** Sends a group payload. */
        suspend fun sendGm(groupId: String, payload: JSONObject)

        /** Scope for chat-side work such as the assembly sweep. */
        val scope: CoroutineScope
    }

    private val me: String
        get() = store.session()?.userId ?: ""
    /**
     * This falls back to Dispatchers.Default when the scope has no dispatcher.
     */
    private val chatCtx: CoroutineContext
        get() = port.scope.coroutineContext[ContinuationInterceptor] ?: Dispatchers.Default

    private class Queued(
        val c: ProfileProto.Complete,
        /** Generation stamp; see [Stamp]. */
        val stamp: Stamp,
        val bytes: Int,
        /** groupId for group sources, null for DM. */
        val group: String?,
    )

    // --- lifecycle ---
    private var started = false
    private var stopped = false
    @Volatile internal var deps: ProfileDeps? = null
    /**
     * A non-null default is cached. A null one is looked up again on the next call.
     */
    private fun d(): ProfileDeps? =
        deps ?: ProfilePhotos.defaultDeps()?.also { deps = it }

    fun start() {
        // start runs at most once, and never after stop. started is set even when deps or the
        // session is missing below, so a later call does not retry.
        if (started || stopped) return
        started = true
        val d = d() ?: return
        val myUser = me
        if (myUser.isEmpty()) return
        // A stored epoch of 16 to 64 chars is kept. Otherwise 16 random bytes become a 32-char hex
        // epoch, which is persisted.
        val epoch =
            (store.setting(EPOCH_KEY) as? String)?.takeIf { it.length in 16..64 }
                ?: Codec.hex(Codec.randomBytes(16)).also { store.setSetting(EPOCH_KEY, it) }
        // Profile work runs on the single profile thread, while the sweep runs on the client's
        // scope.
        work.launch {
            startRun(d, myUser, epoch, this@ProfileSync)
        }
        sweepJob =
            port.scope.launch {
                // The loop ends only when sweepJob or port.scope is cancelled.
                while (true) {
                    delay(SWEEP_EVERY)
                    reasm.sweep()
                    greasm.sweep()
                }
            }
    }

    // --- state ---
    private val reasm = ProfileProto.Reassembler(now)
    private val greasm = ProfileProto.Reassembler(now)
    internal val resendAfter = HashSet<String>()
    internal val sentG = HashMap<String, String>()
    internal val againAt = HashMap<String, Long>()

    internal var currentTarget: String? = null
    private var gwaitJob: Job? = null
    internal var retryJob: Job? = null
    private var retryN = 0
    private var sweepJob: Job? = null
    @Volatile private var rerun = false

    /** Single daemon thread that runs the profile work. */
    private val executorLazy =
        lazy {
            // The thread is a daemon, so it never keeps the JVM alive. It is created only on first
            // use of work.
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "syrodex-profile").apply { isDaemon = true }
            }
        }

    private val workLazy =
        lazy {
            // SupervisorJob keeps one failed child from cancelling the other profile jobs.
            CoroutineScope(SupervisorJob() + executorLazy.value.asCoroutineDispatcher())
        }
    private val work: CoroutineScope get() = workLazy.value


    // --- sandbox queue (16 MiB ceiling); the timings are injectable ---
    @Volatile internal var applyBytesMax = 16L * 1024 * 1024
    private val applyLock = Any()
    private val waiting = HashMap<String, Queued>()
    private val inFlight = HashMap<String, Queued>()
    private val scheduled = HashSet<String>()
    private var queuedBytes = 0L
    @Volatile private var draining = false
    @Volatile internal var applyGapMs = APPLY_GAP_MS
    @Volatile internal var applyGapStrangerMs = APPLY_GAP_STRANGER_MS
    /**
     * It is based on nanoTime, so changes to the wall clock do not shorten or stretch the gaps.
     */
    internal var mono: () -> Long = { System.nanoTime() / 1_000_000 } // monotonic

    // --- wipe generations: per-key generations plus an epoch that bumps when the
    //     map is cleared; global floor re-read from ProfilePhotos at checks. ---
    private val gens = ConcurrentHashMap<String, Long>()
    private val gensEpoch = AtomicLong()
    private fun stampOf(key: String) =
        Stamp(gens[key] ?: 0, gensEpoch.get(), ProfilePhotos.wipeGeneration())
    /**
     * A stamp stays fresh only while there has been no bump of this key, no clear of the map and
     * no global wipe since it was taken.
     */
    private fun fresh(key: String, s: Stamp) = stampOf(key) == s

    /** Bumps the generation of [key]; clears all generations once the map grows too large. */
    private fun bumpGen(key: String) {
        gens.merge(key, 1, Long::plus)
        // Bumping the epoch before clearing matters: in the other order, a stampOf between the two
        // steps would read gen 0 under the old epoch and could match a stale stamp taken before
        // any bump.
        if (gens.size > SENT_G_MAX) {
            gensEpoch.incrementAndGet() // unknown keys read gen 0; old stamps mismatch
            gens.clear()
        }
    }

    // Last sandbox use per source, in [mono] time.
    private val lastSandbox = ConcurrentHashMap<String, Long>()

    private val senderDeps =
        object : ProfileProto.SenderDeps {
            override fun isContact(uid: String): Boolean = stillContact(uid)

            override fun hasDmConvo(uid: String): Boolean = this@ProfileSync.hasDmConvo(uid)

            override fun isAttested(gid: String, uid: String): Boolean = store.isAttested(gid, uid)

            override fun isManager(gid: String, uid: String): Boolean =
                Logic.isManager(store.groupJson(gid), uid)
        }

    // Groups and contacts use the normal gap; other sources the stranger gap.
    private fun gapOf(key: String): Long =
        if (!key.startsWith(G_PREFIX) && !stillContact(key)) applyGapStrangerMs else applyGapMs

    /** Milliseconds until [key] may use the sandbox again. */
    private fun sandboxWait(key: String): Long {
        val last = lastSandbox[key] ?: return 0L
        // For example, last = 1,000, gap = 60,000 and mono = 31,000 give 30,000 ms to wait. This
        // is never negative.
        return (last + gapOf(key) - mono()).coerceAtLeast(0L)
    }

    /** True when the queued photo differs from the stored one and validates. */
    private suspend fun needsSandbox(deps: ProfileDeps, q: Queued): Boolean {
        val c = q.c
        // With no media backend, a "none" photo or no data, there is nothing to render.
        if (deps.media == null || c.kind == "none" || c.data == null) return false
        val ref =
            if (q.group != null) {
                deps.store.group(q.group)
            } else {
                deps.store.user(c.from)
            }
        // If the stored photo has the same hash and kind, it is already applied.
        if (ref != null && ref.sha == c.sha256 && ref.kind == c.kind) return false
        return ProfileValidate.validate(c, null) is ProfileValidate.Result.Ok
    }

    // Wraps the media backend so each sandbox use is recorded for [key].
    private fun noting(deps: ProfileDeps, key: String): ProfileMedia? =
        deps.media?.let { media -> NotingMedia(media) { noteSandbox(key) } }

    private fun noteSandbox(key: String) {
        val t = mono()
        // The map is capped at 5,000 sources. Entries at least as old as the larger gap no longer
        // delay anything, so they are dropped first.
        if (lastSandbox.size >= 5_000) {
            val max = maxOf(applyGapMs, applyGapStrangerMs)
            lastSandbox.entries.removeIf { t - it.value >= max }
            // If every entry is still recent, all are cleared, and those sources may use the
            // sandbox again at once.
            if (lastSandbox.size >= 5_000) {
                lastSandbox.clear()
            }
        }
        lastSandbox[key] = t
    }

    internal fun pendingApplyBytes(): Long = synchronized(applyLock) { queuedBytes }
    internal fun pendingApplyCount(): Int = synchronized(applyLock) { waiting.size + inFlight.size }
    internal fun pendingAssemblies(): Int = reasm.pendingCount()
    internal fun pendingAssemblyBytes(): Int = reasm.pendingBytes()
    internal fun pendingGroupAssemblies(): Int = greasm.pendingCount()
    internal fun retryScheduled(): Boolean = retryJob != null

    // --- sender admission ---
    private fun stillContact(uid: String): Boolean =
        try {
            store.isContact(uid)
        } catch (e: Exception) {
            false
        }

    private fun hasDmConvo(uid: String): Boolean =
        try {
            store.convoJson(AppStore.convoId("dm", uid)) != null
        } catch (e: Exception) {
            false
        }

    /** DM photo sender admission: a contact or a peer with an existing DM conversation. */
    internal fun acceptedPeer(uid: String): Boolean = stillContact(uid) || hasDmConvo(uid)

    internal fun pinned(uid: String): Boolean =
        try {
            store.contact(uid) != null
        } catch (e: Exception) {
            false
        }

    /** Group photo sender admission via [ProfileProto.acceptsGroupPhotoSender]. */
    private fun groupSenderOk(
        gid: String,
        from: String,
    ): Boolean =
        try {
            ProfileProto.acceptsGroupPhotoSender(
                store.groupJson(gid),
                store.attestedOf(gid),
                from,
                me,
            )
        } catch (e: Exception) {
            false
        }

    companion object {
        const val AGAIN_GAP = 600_000L
        const val SENT_G_MAX = 5_000

        /** Apply gap for contacts and groups. */
        const val APPLY_GAP_MS = 60_000L

        /** Apply gap for senders that are neither contacts nor groups. */
        const val APPLY_GAP_STRANGER_MS = 300_000L
        const val SWEEP_EVERY = 30_000L
        const val GWAIT_RETRY = 3_000L
        const val PACE_MS = 150L
        const val WAIT_SLICE_MS = 200L

        // Prefix of group source keys.
        const val G_PREFIX = "g:"
        const val EPOCH_KEY = "profileEpoch"

        // Retry backoff delays in ms.
        private val RETRY_DELAYS = longArrayOf(30_000, 60_000, 120_000, 300_000, 600_000)
    }
}
