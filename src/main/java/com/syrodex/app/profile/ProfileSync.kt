package com.syrodex.app.profile

import com.syrodex.app.contract.NetError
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
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * Drives profile-photo sync over the DM and group channels: reassembled entries are validated and
 * committed to the media store, then the shown photos are refreshed.
 *
 * Pushes our own profile media to eligible peers through a pending book that is drained by at most
 * one coroutine at a time.
 */
class ProfileSync(
    internal val store: AppStore,
    internal val port: Port,
    // Clock used as the parse time of incoming parts.
    private val now: () -> Long,
) {
    /** What the profile-photo layer needs from the client: outbound transport,
     *  message timestamps and a coroutine scope. */
    interface Port {
        /** Next outbound timestamp. */
        fun nextTs(): Long

        /** Sends a direct-message payload. */
        suspend fun sendDm(to: String, payload: JSONObject)

        /** Sends a group payload. */
        suspend fun sendGm(groupId: String, payload: JSONObject)

        /** Scope for chat-side work such as the assembly sweep. */
        val scope: CoroutineScope
    }

    data class Stamp(val gen: Long, val epoch: Long, val wipe: Long)

    private val me: String
        get() = store.session()?.userId ?: ""
    /**
     * This falls back to Dispatchers.Default when the scope has no dispatcher.
     */
    private val chatCtx: CoroutineContext
        get() = port.scope.coroutineContext[ContinuationInterceptor] ?: Dispatchers.Default

    /** A completed update waiting for apply, with its landing stamp and its decoded byte size. */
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
    /** Set by stop(): later payloads and readiness calls are ignored. */
    private var stopped = false
    @Volatile internal var deps: ProfileDeps? = null
    /**
     * A non-null default is cached. A null one is looked up again on the next call.
     */
    private fun depsOrDefault(): ProfileDeps? =
        deps ?: ProfilePhotos.defaultDeps()?.also { deps = it }

    fun start() {
        // start runs at most once, and never after stop. started is set even when deps or the
        // session is missing below, so a later call does not retry.
        if (started || stopped) return
        started = true
        val d = depsOrDefault() ?: return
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
            startSync(d, myUser, epoch)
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
    // Reassembles profile photo parts per sender.
    private val reasm = ProfileProto.Reassembler(now)
    // Reassembles group photo parts, keyed by sender and group.
    private val greasm = ProfileProto.Reassembler(now)
    internal val resendAfter = HashSet<String>()
    // "<groupId>|<uid>" -> sha of the group photo last sent to that member
    internal val sentG = HashMap<String, String>()

    /** Per-key time stamps; group entries are keyed "$gid|…". */
    internal val againAt = HashMap<String, Long>()

    // Pending key whose version is being sent right now.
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
    private val waiting = HashMap<String, Queued>()      // queued, not yet started
    private val inFlight = HashMap<String, Queued>()    // being applied right now
    private val scheduled = HashSet<String>()
    // Decoded bytes held across the apply queue and in-flight applies.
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

  /** Stops the engine: cancels the sweep, retry and gate jobs, detaches from ProfilePhotos,
   *  drops the queued applies and shuts the work scope and the executor down. */
  fun stop() {
    /**
     * Set first, so payloads and onReady calls arriving during teardown return early.
     */
    stopped = true
    sweepJob?.cancel(); sweepJob = null
    retryJob?.cancel(); retryJob = null
    gwaitJob?.cancel(); gwaitJob = null
    ProfilePhotos.detach(this)
    synchronized(applyLock) {
      waiting.clear(); scheduled.clear()
      queuedBytes = inFlight.values.fold(0L) { a, q -> a + q.bytes }  // in-flight applies keep their bytes
    }
    /**
     * These checks avoid creating the scope or executor just to shut them down.
     */
    if (workLazy.isInitialized()) work.cancel()
    if (executorLazy.isInitialized()) executorLazy.value.shutdown()
  }

  fun onReady() {
    if (stopped) return
    retryN = 0
    drain()
  }

  fun onPayload(from: String, p: JSONObject, kind: String, group: String?) {
    if (stopped) return
    try {
      val deps = depsOrDefault() ?: return
      if (from == me) return
      if (!ProfileProto.acceptsProfileSender(kind, from, group, senderDeps)) return
      val ok = ProfileProto.parse(p, now()) as? ProfileProto.Parsed.Ok ?: return
      val part = ok.part ?: return
      val outcome = reasm.offer(from, part)
      if (outcome is ProfileProto.Outcome.Done) enqueueApply(deps, outcome.complete, null)
    } catch (e: Exception) {
      // malformed payloads are dropped
    }
  }

  fun onGroupPayload(from: String, p: JSONObject, kind: String, group: String?) {
    if (stopped) return
    try {
      val deps = depsOrDefault() ?: return
      if (from == me || !Logic.USER_ID_RE.matches(from)) return
      val gid = ProfileProto.groupTarget(p, kind, group) ?: return
      if (!groupSenderOk(gid, from)) return
      val ok = ProfileProto.parse(p, now(), "group.photo") as? ProfileProto.Parsed.Ok ?: return
      val part = ok.part ?: return
      // Keyed by sender and group, so one sender's parts for different groups reassemble
      // separately.
      val outcome = greasm.offer("$from|$gid", part)
      if (outcome is ProfileProto.Outcome.Done) {
        val complete = outcome.complete
        // the group photo is attributed to the sending member
        enqueueApply(
          deps,
          ProfileProto.Complete(
            from, complete.ts, complete.id, complete.kind,
            complete.sha256, complete.data, complete.poster,
          ),
          gid,
        )
      }
    } catch (e: Exception) {
      // malformed payloads are dropped
    }
  }

  /**
   * The "g:" prefix keeps a group key apart from a sender key with the same text.
   */
  private fun keyOf(c: ProfileProto.Complete, group: String?): String =
    if (group != null) "g:$group" else c.from

  /** Queues a completed update for apply, keeping only the newest one per key and
   *  dropping it when the held bytes would exceed applyBytesMax. */
  private fun enqueueApply(deps: ProfileDeps, c: ProfileProto.Complete, group: String?) {
    val key = keyOf(c, group)
    // A missing data or poster counts as zero bytes.
    val bytes = (c.data?.size ?: 0) + (c.poster?.size ?: 0)
    val queued = Queued(c, stampOf(key), bytes, group)
    var schedule = false
    synchronized(applyLock) {
      val running = inFlight[key]
      // An update not newer than the one being applied for this key is dropped, so an equal
      // timestamp counts as a duplicate.
      if (running != null && c.ts <= running.c.ts) return
      val pending = waiting[key]
      if (pending != null && c.ts <= pending.c.ts) return
      // The pending update's bytes are replaced, not added. For example, 500 held with 200 pending
      // plus a new 300 gives 600.
      val held = queuedBytes - (pending?.bytes ?: 0) + bytes
      // Over the cap, the new update is dropped and any pending one stays queued.
      if (held > applyBytesMax) return
      waiting[key] = queued
      queuedBytes = held
      // A key that is already scheduled or in flight gets no second launch here.
      if (key !in scheduled && !inFlight.containsKey(key)) {
        schedule = true
      }
      if (schedule) scheduled.add(key)
    }
    if (schedule) {
      // Launched outside applyLock, so the apply job never starts while the lock is held.
      work.launch { runApply(deps, key) }
    }
  }

    /** Applies the latest queued entry for [key], then reschedules if another one arrived meanwhile. */
    private suspend fun runApply(deps: ProfileDeps, key: String) {
        val q: Queued
        synchronized(applyLock) {
            // Clearing scheduled first lets a later enqueue start a new run; nothing waiting means
            // another run already took the entry.
            scheduled.remove(key)
            q = waiting.remove(key) ?: return
            inFlight[key] = q
        }
        var cur = q
        try {
            // While the sandbox is needed, wait in steps of at most 200 ms until sandboxWait runs out.
            // A newer entry queued in the meantime replaces the current one.
            var sandboxed = needsSandbox(deps, cur)
            while (sandboxed) {
                val waitFor = sandboxWait(key)
                if (waitFor <= 0) break
                delay(minOf(waitFor, WAIT_SLICE_MS))
                val newer = synchronized(applyLock) {
                    waiting.remove(key)?.also {
                        if (inFlight[key] === cur) inFlight[key] = it
                        // The replaced entry's bytes are released here and the final entry's bytes
                        // in finally, so each entry is subtracted exactly once.
                        queuedBytes -= cur.bytes
                    }
                }
                if (newer != null) { cur = newer; sandboxed = needsSandbox(deps, cur) }
            }
            // Entries whose stamp is no longer fresh are skipped.
            if (fresh(key, cur.stamp)) {
                if (cur.group != null) applyGroupNow(deps, cur.c, cur.group, cur.stamp)
                else applyNow(deps, cur.c, cur.stamp)
            }
        } catch (e: Exception) {
            // A failed apply is dropped; the cleanup below still runs.
        } finally {
            // scheduled.add is false when a run is already scheduled, so a key never gets two
            // relaunches.
            val relaunch = synchronized(applyLock) {
                if (inFlight[key] === cur) inFlight.remove(key)
                queuedBytes -= cur.bytes
                // An entry queued meanwhile gets its own run.
                waiting.containsKey(key) && scheduled.add(key)
            }
            if (relaunch) {
                work.launch { runApply(deps, key) }
            }
        }
    }

    /** Applies a complete profile update from [ProfileProto.Complete.from].
     *  Returns null when the update was applied or already present, else the
     *  refusal reason. [stamp] lets the caller pin the stamp it took earlier;
     *  left null, the stamp is taken at the top of the body. */
    internal suspend fun applyNow(deps: ProfileDeps, c: ProfileProto.Complete, stamp: Stamp? = null): String? {
        // Taken before any suspension so that fresh() in the write guard judges the stamp held
        // when this update began, not one taken after validation.
        val s = stamp ?: stampOf(c.from)
        val store = deps.store
        // Cheap early out before any media validation.
        val prior = store.lastTs(c.from)
        // An equal timestamp counts as stale, so a repeated update is refused.
        if (prior != null && c.ts <= prior) return "stale"

        if (c.kind == "none") {
            // Removal: only an accepted peer may clear its stored media.
            if (!acceptedPeer(c.from)) return "sender"
            store.removeUser(c.from, c.ts)
            ProfilePhotos.refresh(store)
            return null
        }

        // Already on disk, the very same asset and kind: only record the timestamp.
        val ref0 = store.user(c.from)
        val rawData = c.data
        // Hashing the data as well keeps a matching declared sha256 alone from skipping
        // validation.
        val unchanged = ref0 != null && ref0.sha == c.sha256 && ref0.kind == c.kind &&
                rawData != null && ProfileProto.sha256Hex(rawData) == c.sha256
        if (unchanged) {
            store.noteTs(c.from, c.ts)
            return null
        }

        val r = ProfileValidate.validate(c, noting(deps, c.from))
        if (r is ProfileValidate.Result.Refused) return r.reason
        val a = (r as ProfileValidate.Result.Ok).accepted

        // Validation may have suspended: re-check before writing.
        val latest = store.lastTs(c.from)
        if (latest != null && c.ts <= latest) return "stale"
        if (!acceptedPeer(c.from)) return "sender"

        // Re-checked inside the store's write: a newer ts, a stamp that is no longer
        // fresh or a peer no longer accepted writes nothing and records the reason.
        var refusal: String? = null
        // Runs inside putUser against the stored timestamp; the reason travels out through the
        // captured refusal, since the guard can only return a Boolean.
        val guard: (Long?) -> Boolean = { prev: Long? ->
            refusal = if (prev != null && c.ts <= prev) "stale"
            else if (fresh(c.from, s) && acceptedPeer(c.from)) null
            else "sender"
            refusal == null
        }
        val ok = store.putUser(c.from, a.kind, a.sha256, c.ts, a.jpeg, a.webm, guard)
        // If putUser fails without setting a reason, "sender" is reported.
        if (!ok) return refusal ?: "sender"
        ProfilePhotos.refresh(store)
        return null
    }

  /** Apply a completed group reassembly to the store and surface it in all the right places. */
  internal suspend fun applyGroupNow(
    deps: ProfileDeps,
    c: ProfileProto.Complete,
    gid: String,
    stamp: Stamp?,
  ): String? {
    val ch = "g:$gid"
    // Without a caller-supplied stamp, the channel's current stamp is captured once here, so every
    // guard run checks freshness against this same starting point.
    val current = stamp ?: stampOf(ch)
    val store = deps.store
    var refusal: String? = null
    // Re-checked at each suspending Store call: staleness, freshness and fail-closed membership are
    // re-derived where they're about to act. Records why the entry was refused.
    val guard: (ProfileMediaStore.Ref?) -> Boolean = { existing ->
      refusal = if (existing != null && c.ts <= existing.ts) "stale"
      else if (fresh(ch, current) && groupSenderOk(gid, c.from)) null
      else "sender"
      refusal == null
    }
    val incoming = store.group(gid)
    // An equal ts counts as stale, so replaying an already-applied entry is refused.
    if (!guard(incoming)) return refusal
    if (c.kind == "none") {
      // A false result can come back with refusal still null, so the refusal falls back to
      // "sender".
      if (!store.setGroupNone(gid, c.ts, guard)) return refusal ?: "sender"
      ProfilePhotos.refresh(store)
      return null
    }
    // Same-bytes short-circuit: only bump the ts after proving the incoming data hashes to the claimed sha,
    // never on sha alone
    if (incoming != null && incoming.sha == c.sha256 && incoming.kind == c.kind &&
      c.data != null && ProfileProto.sha256Hex(c.data) == c.sha256
    ) {
      // Bytes are unchanged, so only the ts moves and the shown photos need no refresh.
      if (!store.noteGroupTs(gid, c.ts, guard)) return (refusal ?: "sender")
      return null
    }
    val result = ProfileValidate.validate(c, noting(deps, ch))
    if (result is ProfileValidate.Result.Refused) return result.reason
    val v = (result as ProfileValidate.Result.Ok).accepted
    // Re-read and re-checked before writing
    val again = store.group(gid)
    // The stored entry may have changed since the first read.
    if (!guard(again)) return refusal
    if (!store.putGroup(gid, v.kind, v.sha256, c.ts, v.jpeg, v.webm, guard)) return refusal ?: "sender"
    ProfilePhotos.refresh(store)
    return null
  }

  /** Evicts any reassembly buffer and pending state for [uid] and launches the background cleanup for it. */
  fun onDmForgotten(uid: String) {
    // After stop, nothing is evicted and no cleanup is launched.
    if (stopped) return
    val deps = depsOrDefault() ?: return
    reasm.forget(uid)
    forgetPending(uid)
    work.launch { runDmForgotten(deps, uid) }
  }

  fun prune() {
    if (stopped) return
    val d = depsOrDefault() ?: return
    work.launch {
      try {
        pruneNow(d)
        // Photos refresh only after pruning succeeds. Any exception ends both steps silently.
        ProfilePhotos.refresh(d.store)
      } catch (e: Exception) {
      }
    }
  }

  /** Cancels and removes any pending apply for one profile key. */
  private fun forgetPending(key: String) {
    bumpGen(key)
    synchronized(applyLock) {
      // queuedBytes only drops when an entry was actually queued, so it stays the byte sum of
      // waiting.
      waiting.remove(key)?.let { queuedBytes -= it.bytes }
    }
  }

  /** Drops stored and pending profile state of users that are no longer accepted peers (pinned
   *  ones only when the store holds more than was sent) and of groups that no longer exist. */
  internal suspend fun pruneNow(d: ProfileDeps) {
    val st = d.store
    for (uid in st.knownUsers()) {
      if (acceptedPeer(uid)) continue
      val pin = pinned(uid)
      // A pinned user is kept unless the store holds more than was sent.
      if (pin && !st.holdsBeyondSent(uid)) continue
      forgetPending(uid)
      st.forgetContact(uid, pin)
      port.scope.launch { reasm.forget(uid) }
    }
    val liveGroups = store.groupIds().toHashSet()
    for (gid in st.knownGroups()) if (gid !in liveGroups) forgetGroupNow(d, gid)
    // Pending applies of groups that are gone.
    synchronized(applyLock) {
      // The keys are copied into a list under the lock, so forgetPending can remove entries from
      // waiting without changing the map while it is being iterated.
      waiting.keys.filter { it.startsWith("g:") && it.removePrefix("g:") !in liveGroups }
    }.forEach { forgetPending(it) }
    port.scope.launch { greasm.forgetIf { it.substringAfter('|') !in liveGroups } }
  }

  private suspend fun forgetGroupNow(d: ProfileDeps, gid: String) {
    forgetPending("g:$gid")
    port.scope.launch {
      // Group reassembler keys end in "|gid", while sentG and againAt keys start with "gid|".
      greasm.forgetIf { it.endsWith("|$gid") }
      sentG.keys.removeAll { it.startsWith("$gid|") }
      againAt.keys.removeAll { it.startsWith("$gid|") }
    }
    d.store.forgetGroup(gid)
  }

  /** The version a media ref stands for: "none" for kind "none", else its sha; null without a ref. */
  internal fun versionOf(m: ProfileMediaStore.Ref?): String? =
    if (m == null) null else if (m.kind == "none") "none" else m.sha

  /** Whether [version] still has to be sent given the last [sent] one: never for a null version,
   *  "none" only when something other than "none" went out, otherwise on any change. */
  internal fun needs(version: String?, sent: String?): Boolean {
    if (version == null) return false
    // needs("none", null) is false, needs("none", "ab12") is true, needs("ab12", "ab12") is false.
    return if (version == "none") sent != null && sent != "none" else sent != version
  }

  /** Whether a send to group [gid] can go out: a group, or a channel I manage, with a current
   *  group key and my membership. */
  internal fun groupSendable(gid: String): Boolean = try {
    val g = store.groupJson(gid)
    val kind = g?.optString("kind")
    (kind == "group" || (kind == "channel" && Logic.isManager(g, me))) &&
      store.currentGroupKey(gid) != null && store.isMember(gid)
  } catch (_: Exception) {
    false
  }

  /** Attested members of [gid] other than me; empty on error. */
  internal fun attestedOthers(gid: String): List<String> =
    try {
      store.attestedOf(gid).filter { it != me }
    } catch (_: Exception) {
      emptyList()
    }

  /** Broadcast targets: "g:" for each sendable group, "u:" for each accepted peer not already
   *  attested in one of them. */
  internal fun broadcastTargets(): List<String> {
    val targets = ArrayList<String>()
    val viaGroups = HashSet<String>()
    for (gid in store.groupIds()) {
      if (!groupSendable(gid)) continue
      targets.add("g:$gid")
      viaGroups.addAll(attestedOthers(gid))
    }
    // A peer attested in a sendable group is reached through that group. Group g1 attesting [a]
    // with peers [a, b] gives ["g:g1", "u:b"].
    for (uid in broadcastPeers()) if (uid !in viaGroups) targets.add("u:$uid")
    return targets
  }

  /** Accepted peers among the contacts, excluding me and ids that are not user ids. */
  private fun broadcastPeers(): List<String> {
    store.publishNow()
    return store.contacts.value.map { it.id }.filter { it != me && Logic.USER_ID_RE.matches(it) && acceptedPeer(it) }
  }

    private suspend fun fallBackToDm(store: ProfileMediaStore, gid: String, members: List<String>, version: String) {
        // Peers already reached through another sendable group they are attested in.
        val covered = HashSet<String>()
        for (key in store.pending()) {
            // Strips the "g:" prefix to get the group id.
            if (key.startsWith("g:")) {
                val otherGid = key.substring(2)
                if (otherGid != gid && groupSendable(otherGid)) {
                    covered.addAll(attestedOthers(otherGid))
                }
            }
        }
        val targets = LinkedHashSet(members)
        // A group with no stored JSON also sends to all broadcast peers.
        if (this.store.groupJson(gid) == null) {
            targets.addAll(broadcastPeers())
        }
        for (uid in targets) {
            if (uid == me || covered.contains(uid)) continue
            if (!acceptedPeer(uid)) continue
            if (needs(version, store.sent(uid))) {
                store.addPending("u:$uid")
            }
        }
    }

    suspend fun changeMine(kind: String, jpeg: ByteArray?, webm: ByteArray?) {
        val deps = depsOrDefault() ?: throw IllegalStateException("Stockage indisponible")
        val targets = withContext(chatCtx) { broadcastTargets() }
        // "photo" requires jpeg and "video" requires webm to be non-null.
        val sha = when (kind) {
            "photo" -> ProfileProto.sha256Hex(jpeg!!)
            "video" -> ProfileProto.sha256Hex(webm!!)
            else -> null
        }
        val current = deps.store.mine()
        // Removing a profile that was never set needs no recipients.
        val recipients = if (kind == "none" && current == null) emptyList() else targets
        deps.store.setMine(kind, sha, now(), jpeg, webm, recipients)
        ProfilePhotos.refresh(deps.store)
        // Resetting the retry count and cancelling any scheduled retry lets the new profile drain
        // now rather than waiting on an earlier retry.
        withContext(chatCtx) {
            retryN = 0
            retryJob?.cancel()
            retryJob = null
            drain()
        }
    }

    /** True when the conversation holds exactly one outgoing, non-system message. */
    private fun firstOutText(cid: String): Boolean {
        try {
            val count = store.messagesJson(cid).count { it.optString("dir") == "out" && !it.optBoolean("sys") }
            if (count == 1) return true
        } catch (e: Exception) {
        }
        return false
    }

    fun onOutgoingText(kind: String, peer: String?, groupId: String?) {
        if (stopped) return
        val deps = depsOrDefault() ?: return
        // Evaluated before launching, so the check reads the conversation as it is now. A count of
        // exactly one means only the first outgoing DM text queues the profile for that peer.
        val firstDm = kind == "dm" && peer != null && firstOutText(AppStore.convoId("dm", peer))
        port.scope.launch {
            if (kind == "dm" && peer != null) {
                if (firstDm) deps.store.addPending("u:$peer")
            } else if (groupId != null) {
                deps.store.addPending("g:$groupId")
            }
            withContext(chatCtx) { drain() }
        }
    }

    /** Inbound text arrived: if the author may receive our profile and the version we last sent them
     *  differs from our current one, enqueue a push to them.
     *
     *  kind "dm" is accepted for an accepted peer; kind "group" only if the author is attested in
     *  [groupId]. Any other kind is ignored.
     *
     *  Returns immediately when [stopped]. */
    fun onIncomingText(from: String, kind: String, groupId: String?) {
        if (stopped) return
        val client = depsOrDefault() ?: return
        port.scope.launch {
            try {
                val mine = client.store.mine()
                // Without a version of our own profile there is nothing to push.
                val reference = versionOf(mine) ?: return@launch
                val eligible = when (kind) {
                    "dm" -> acceptedPeer(from)
                    "group" -> groupId != null && store.isAttested(groupId, from)
                    else -> false
                }
                if (!eligible) return@launch
                val sent = client.store.sent(from)
                if (!needs(reference, sent)) return@launch
                // Pending targets for a single user carry the "u:" prefix.
                enqueue(client, "u:$from")
            } catch (e: Exception) {
                // Failures are ignored.
            }
        }
    }

    internal suspend fun enqueue(deps: ProfileDeps, target: String) {
        // The entry is written before draining so it survives an early return: a running drain
        // picks it up through rerun, and a stopped sync keeps it in the book.
        deps.store.addPending(target); drain()
    }

    // ── Drain loop ──────────────────────────────────────────────────────────

    // The whole drain loop runs under the job's own catch, so a failing loop still clears
    // draining and currentTarget instead of leaving the pending book stuck.
    internal fun drain() {
        if (stopped) return
        if (draining) {
            // The running loop may already have passed the new entry, so its finally block starts
            // one more drain instead of a second concurrent loop.
            rerun = true
            return
        }
        val client = depsOrDefault() ?: return
        draining = true
        // This run reads the whole pending book, so an earlier rerun request is already covered.
        rerun = false
        port.scope.launch {
            try {
                drainLoop(client)
            } catch (thrown: Exception) {
                // Failures are ignored; the pending book keeps the work.
            } finally {
                draining = false
                currentTarget = null
                // A drain requested while this one was running starts now.
                if (rerun && !stopped) {
                    rerun = false
                    drain()
                }
            }
        }
    }

    /** Sends pending profile versions until none are left, the loop is stopped or a retry is scheduled. */
    private suspend fun drainLoop(deps: ProfileDeps) {
        val s = deps.store
        // Keys that came back busy during this pass.
        val skip = HashSet<String>()
        while (!stopped) {
            val mine = s.mine()
            val ver = versionOf(mine)
            val key = if (ver != null) s.pending().firstOrNull() else null
            if (mine == null || ver == null || key == null) {
                // Nothing to send to single peers: run a group step, stop when it reports no more work.
                if (!groupStep(deps)) return
                continue
            }
            // A busy key seen again means every pending key was tried in this pass, so schedule a
            // retry instead of cycling forever.
            if (key in skip) {
                scheduleRetry()
                return
            }
            // Keys are "<kind>:<id>".
            val (kind, id) = key.substringBefore(':') to key.substringAfter(':')
            val members: List<String>
            if (kind == "g") {
                val g = id
                if (!groupSendable(g)) {
                    s.removePending(key)
                    fallBackToDm(s, g, attestedOthers(g), ver)
                    continue
                }
                members = attestedOthers(g)
                // Every attested member already has this version, so the key is dropped without a
                // send.
                if (members.none { needs(ver, s.sent(it)) }) {
                    s.removePending(key)
                    continue
                }
            } else {
                if (!acceptedPeer(id) || !needs(ver, s.sent(id))) {
                    s.removePending(key)
                    continue
                }
                members = listOf(id)
            }
            currentTarget = key
            // A null result means the send went through; otherwise it names the failure.
            val markResult = try {
                sendVersion(deps, mine, kind, id)
            } finally {
                currentTarget = null
            }
            when (markResult) {
                null -> {
                    // remove both tests and consumes the request, so each request causes one extra
                    // send, and members are marked sent only after a send with no request waiting.
                    if (kind == "u" && resendAfter.remove(id)) {
                        // A re-send was requested for this peer: keep the key pending and send again.
                        retryN = 0
                        delay(PACE_MS)
                        continue
                    }
                    s.markSent(members, ver)
                    s.removePending(key)
                    retryN = 0
                }
                "transient" -> {
                    scheduleRetry()
                    return
                }
                "busy" -> {
                    // Move the key to the back of the queue.
                    skip.add(key)
                    s.removePending(key)
                    s.addPending(key)
                }
                else -> {
                    s.removePending(key)
                    if (kind == "g") {
                        fallBackToDm(s, id, members, ver)
                    } else {
                        // Any other failure for a single peer still records the version as sent,
                        // so it is not retried for this version.
                        s.markSent(members, ver)
                    }
                }
            }
            delay(PACE_MS)
        }
    }

    /**
     * Sends the given media version chunk by chunk to a group ("g") or a direct chat.
     * Returns null on success, otherwise "permanent", "transient" or "busy".
     */
    private suspend fun sendVersion(deps: ProfileDeps, m: ProfileMediaStore.Ref, kind: String, id: String): String? {
        val payloads: List<JSONObject> = when (m.kind) {
            "none" -> ProfileProto.build("none", null, null, port.nextTs(), ProfileProto.newId())
            "photo" -> {
                val jpeg = deps.store.readMineJpeg() ?: return "permanent"
                ProfileProto.build("photo", jpeg, null, port.nextTs(), ProfileProto.newId())
            }
            "video" -> {
                val webm = deps.store.readMineWebm() ?: return "permanent"
                // A video version needs both the webm and the jpeg. If either is missing the
                // result is "permanent".
                val jpeg = deps.store.readMineJpeg() ?: return "permanent"
                ProfileProto.build("video", webm, jpeg, port.nextTs(), ProfileProto.newId())
            }
            else -> return "permanent"
        }
        var failure: Exception? = null
        for ((i, item) in payloads.withIndex()) {
            // Re-check before every chunk whether the group may still be sent to.
            if (kind == "g" && !groupSendable(id)) return "permanent"
            try {
                if (kind == "g") port.sendGm(id, item) else port.sendDm(id, item)
            } catch (e: Exception) {
                failure = e
                // The first failed chunk ends the loop, so later chunks are never sent.
                break
            }
            // Waits 150 ms between chunks but not after the last one.
            if (i < payloads.size - 1) delay(PACE_MS)
        }
        val e = failure ?: return null
        // Once stopped, any send failure is reported as "transient", whatever the error.
        if (stopped) return "transient"
        val code = (e as? NetError)?.code
        return when {
            // Checked before isTransient so that full queues or outboxes report "busy" rather than
            // "transient".
            code == "queue_full" || code == "outbox_full" -> "busy"
            isTransient(e) -> "transient"
            else -> "permanent"
        }
    }

    /** Group photo edits need manager rights, a current group key and membership. */
    fun canEditGroupPhoto(gid: String): Boolean = try {
        // The id pattern is checked first, so a malformed id never reaches the store. Any
        // exception yields false.
        gid.matches(ProfileProto.GROUP_ID_RE) &&
            Logic.isManager(store.groupJson(gid), me) &&
            store.currentGroupKey(gid) != null &&
            store.isMember(gid)
    } catch (e: Exception) { false }

    /**
     * A null stored version never matches. Only kind and sha are compared.
     */
    private fun sameVersion(a: ProfileMediaStore.Ref?, b: ProfileMediaStore.Ref): Boolean =
        a != null && a.kind == b.kind && a.sha == b.sha

    /** Group timestamp against the stored group version's timestamp. */
    private suspend fun nextGroupTs(deps: ProfileDeps, gid: String): Long {
        val floor = deps.store.group(gid)?.ts
        return ProfileProto.groupSendTs(port.nextTs(), floor)
    }

    suspend fun setGroupPhoto(gid: String, kind: String, jpeg: ByteArray?, webm: ByteArray?): Unit {
        val deps = depsOrDefault() ?: error("Stockage indisponible")
        if (!(withContext(chatCtx, { canEditGroupPhoto(gid) }))) error("Seuls les administrateurs peuvent changer cette photo")
        if ((kind != "photo") && (kind != "video")) throw IllegalArgumentException("Type invalide")
        // Photo JPEGs may reach 61440 bytes; a video's still image is held to 40960.
        if (!(isSideJpeg(jpeg, if (kind == "photo") ProfileProto.PHOTO_MAX else ProfileProto.POSTER_MAX))) throw IllegalArgumentException("Image invalide")
        if ((kind == "video") && !((webm != null && ProfileValidate.recodedShapeOk(webm)))) throw IllegalArgumentException("Vidéo invalide")
        val image = jpeg!!
        // A video is hashed by its webm bytes, not its still image.
        val hash = ProfileProto.sha256Hex(if (kind == "photo") image else webm!!)
        val ts = withContext(chatCtx, { nextGroupTs(deps, gid) })
        deps.store.putGroup(gid, kind, hash, ts, image, if (kind == "video") webm else null)
        deps.store.addGPending(("G:" + gid))
        ProfilePhotos.refresh(deps.store)
        // A new upload resets the retry count and cancels any pending retry before draining.
        withContext(chatCtx, { retryN = 0; retryJob?.cancel(); retryJob = null; drain() })
    }

    /**
     * Clears a group's photo: only editors may do it, and a group without a
     * photo is left untouched. The change is queued as a "G:" group job.
     */
    suspend fun deleteGroupPhoto(gid: String) {
        val deps = depsOrDefault() ?: throw IllegalStateException("Stockage indisponible")
        val allowed = withContext(chatCtx) { canEditGroupPhoto(gid) }
        if (!allowed) {
            throw IllegalStateException("Seuls les administrateurs peuvent changer cette photo")
        }
        val ref = deps.store.group(gid)
        if (ref == null || ref.kind == "none") return
        val ts = withContext(chatCtx) { nextGroupTs(deps, gid) }
        deps.store.setGroupNone(gid, ts)
        deps.store.addGPending("G:$gid")
        ProfilePhotos.refresh(deps.store)
        // A fresh change cancels any pending retry and drains at once with a reset backoff.
        withContext(chatCtx) {
            retryN = 0
            retryJob?.cancel(); retryJob = null
            drain()
        }
    }

    fun onMemberAdmitted(gid: String, uid: String, again: Boolean = false) {
        if (stopped) return
        val deps = depsOrDefault() ?: return
        // Malformed ids and the local user are ignored.
        if (!ProfileProto.GROUP_ID_RE.matches(gid) || !Logic.USER_ID_RE.matches(uid) || uid == me) return
        val ts = now()
        port.scope.launch {
            // Queue the member job unless a key delivery for this member is still pending.
            if (again || !gkeyPending(gid, uid)) deps.store.addGPending("M:$gid:$uid")
            withContext(chatCtx) {
                retryN = 0
                retryJob?.cancel(); retryJob = null
                drain()
            }
        }
    }

    fun onGkeyDone() {
        if (stopped) return
        // The awaited group key has arrived: stop waiting and resume the queue.
        gwaitJob?.cancel(); gwaitJob = null
        drain()
    }

    /**
     * If the pending operations cannot be read, no key delivery is assumed pending, so the member
     * job goes ahead.
     */
    private fun gkeyPending(gid: String, uid: String): Boolean = try {
        store.pendingOps().any { o ->
            val k = o.optJSONObject("gkey")
            k != null && k.optString("group") == gid && k.optString("user") == uid
        }
    } catch (_: Exception) { false }

    /**
     * Process at most one eligible pending group job; returns false when the
     * queue is empty or has to wait for a retry or a group key.
     */
    private suspend fun groupStep(d: ProfileDeps): Boolean {
        val store = d.store
        val q = store.gpending()
        // "M:" entries are sliced at fixed offsets below: the group id is read from chars 2 to 33
        // and the user id from char 35 on, so member jobs must carry 32-character group ids.
        if (q.isEmpty()) return false
        // Prefer a job not blocked on a pending group-key delivery.
        val job = q.firstOrNull { g ->
            if (!g.startsWith("M:")) true
            else !gkeyPending(g.substring(2, 34), g.substring(35))
        } ?: return false.also {
            // All blocked: wait for the group key.
            scheduleGwait()
        }
        val r = try {
            sendGroupJob(d, job)
        } catch (_: Exception) {
            // A failure after stop counts as transient so the job stays queued for a retry; any
            // other failure is fatal and drops the job.
            if (stopped) "transient" else "fatal"
        }
        // "wait" and "again" keep the job queued and let the caller keep draining.
        when (r) {
            "wait" -> return true
            "again" -> return true
            "transient" -> { scheduleRetry(); return false }
            else -> Unit
        }
        // Any other result consumes the job; a success also paces the queue.
        store.removeGPending(job)
        // Only a success resets the retry backoff.
        if (r == "ok") { retryN = 0; delay(PACE_MS) }
        return true
    }

    /** Sends one queued group photo job ("G:<groupId>" to the whole group,
     *  otherwise "<prefix><groupId>:<uid>" to one member) and returns its
     *  outcome: "ok", "skip", "wait", "again", "fatal" or "transient". */
    private suspend fun sendGroupJob(deps: ProfileDeps, job: String): String {
        val isGroup = job.startsWith("G:")
        // Fixed offsets assume a 2-character prefix and a 32-character group id, with the member
        // uid after the colon at index 34; a shorter job string throws.
        val groupId = job.substring(2, 34)
        val memberUid = if (isGroup) null else job.substring(35)
        if (!canEditGroupPhoto(groupId)) return "skip"
        val cur = deps.store.group(groupId) ?: return "skip"
        if (memberUid != null) {
            if (cur.kind != "photo" && cur.kind != "video") return "skip"
            if (!store.isAttested(groupId, memberUid)) return "skip"
            if (gkeyPending(groupId, memberUid)) return "wait"
            if (sentG["$groupId|$memberUid"] == cur.sha) return "skip" // already sent this version
        }
        // Missing media: retry if a newer version replaced it, otherwise give up.
        val fullJpeg = if (cur.kind == "none") null else deps.store.readGroupJpeg(groupId)
        val webmOrig = if (cur.kind == "video") deps.store.readGroupWebm(groupId) else null
        if (cur.kind != "none" &&
            (fullJpeg == null || (cur.kind == "video" && webmOrig == null))) {
            // Media missing because a newer version replaced it is retried; missing media for the
            // same version is final.
            return if (!sameVersion(deps.store.group(groupId), cur)) "again" else "fatal"
        }
        val groupTs = if (isGroup) nextGroupTs(deps, groupId) else ProfileProto.groupDmTs(port.nextTs(), cur.ts)

        val packets = when (cur.kind) {
            "photo" ->
                ProfileProto.build(cur.kind, fullJpeg, null, groupTs,
                    ProfileProto.newId(), "group.photo", if (isGroup) null else groupId)
            "video" ->
                // full = WebM original, second = the clip's JPEG
                ProfileProto.build(cur.kind, webmOrig, fullJpeg, groupTs,
                    ProfileProto.newId(), "group.photo", if (isGroup) null else groupId)
            else ->
                ProfileProto.build("none", null, null, groupTs,
                    ProfileProto.newId(), "group.photo", if (isGroup) null else groupId)
        }
        // Once stopped, every send error counts as "transient" so the job is kept for a retry
        // rather than dropped.
        fun fail(e: Exception): String =
            if (stopped) "transient"
            else if (isTransient(e) || (e as? NetError)?.code == "no_group_key") "transient"
            else "fatal"
        // The group version and key are checked again before every packet.
        for ((i, p) in packets.withIndex()) {
            // A version change mid-send stops with "again", so members never get packets from two
            // versions.
            if (!sameVersion(deps.store.group(groupId), cur)) return "again"
            if (isGroup && store.currentGroupKey(groupId) == null) return "skip"
            try {
                if (isGroup) port.sendGm(groupId, p) else port.sendDm(memberUid!!, p)
            } catch (e: Exception) {
                return fail(e)
            }
            // Packets are 150 ms apart, with no wait after the last.
            if (i < packets.size - 1) delay(PACE_MS)
        }
        if (isGroup) {
            deps.store.noteGroupTs(groupId, groupTs) { synced -> sameVersion(synced, cur) }
        } else {
            // Clearing forgets every sent version at once, so members may get their current photo
            // again.
            if (sentG.size >= 5_000) sentG.clear() // bounded memory
            // A null sha is stored as an empty string.
            sentG["$groupId|$memberUid"] = cur.sha ?: ""
        }
        return "ok"
    }

    private fun scheduleGwait() {
        // At most one wait is pending, and calls made while one is queued are merged into it.
        if (stopped || gwaitJob != null) return
        gwaitJob = port.scope.launch {
            delay(3000)
            // Cleared before drain() so that drain can schedule a new wait; otherwise the guard in
            // scheduleGwait would still see this job and skip it.
            gwaitJob = null
            drain()
        }
    }

    private fun scheduleRetry() {
        if (stopped || retryJob != null) return
        // Back off along RETRY_DELAYS, staying on the last entry once it is reached.
        val delayMs = RETRY_DELAYS[minOf(retryN, RETRY_DELAYS.size - 1)]
        // retryN keeps counting, but the index stays at 3, so the fourth and later waits are each
        // 60000 ms.
        retryN++
        retryJob = port.scope.launch {
            delay(delayMs)
            // Cleared before drain() for the same reason, so a failed drain can schedule the next
            // retry.
            retryJob = null
            drain()
        }
    }

    // Wraps a ProfileMedia and calls onUse once, on the first call into it.
    private class NotingMedia(
        private val inner: ProfileMedia,
        private val onUse: () -> Unit,
    ) : ProfileMedia {
        private var used = false
        private fun use() { if (!used) { used = true; onUse() } }
        override fun reencodeJpeg(jpeg: ByteArray, w: Int, h: Int, max: Int): ByteArray? { use(); return inner.reencodeJpeg(jpeg, w, h, max) }
        override fun recodeVideo(webm: ByteArray, w: Int, h: Int): VideoOut { use(); return inner.recodeVideo(webm, w, h) }
        override fun videoDecodes(webm: ByteArray, w: Int, h: Int): Boolean { use(); return inner.videoDecodes(webm, w, h) }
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
        private val RETRY_DELAYS = longArrayOf(5000, 15000, 30000, 60000)

        fun isTransient(e: Throwable): Boolean {
            // Any error that is not a NetError counts as permanent.
            val code = (e as? NetError)?.code ?: return false
            return code in setOf("offline", "timeout", "queue_full", "outbox_full", "cancelled")
        }

        // A valid, non-empty 320x320 JPEG no larger than max bytes.
        fun isSideJpeg(b: ByteArray?, max: Int): Boolean {
            return b != null && b.isNotEmpty() && b.size <= max
                && MediaCheck.checkJpeg(b) == null
                && MediaCheck.jpegInfo(b) == MediaCheck.JpegInfo(320, 320)
        }
    }
}
