package com.syrodex.app.profile

import com.syrodex.app.core.Logic
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileSync {

  // Reassembles profile photo parts per sender.
  private val reasm: ProfileProto.Reassembler
  // Reassembles group photo parts, keyed by sender and group.
  private val greasm: ProfileProto.Reassembler

  @Volatile private var deps: ProfileDeps? = null
  private var retryJob: Job? = null
  private var sweepJob: Job? = null
  private var gwaitJob: Job? = null
  private var retryN = 0
  /** Set by stop(): later payloads and readiness calls are ignored. */
  private var stopped = false

  // Clock used as the parse time of incoming parts.
  private val now: () -> Long

  private val executorLazy: kotlin.Lazy<ExecutorService>
  private val workLazy: kotlin.Lazy<CoroutineScope>

  // Decoded bytes held across the apply queue and in-flight applies.
  private var queuedBytes = 0L
  @Volatile private var applyBytesMax: Long
  private val applyLock = Any()
  private val waiting = HashMap<String, Queued>()
  private val inFlight = HashMap<String, Queued>()
  private val scheduled = HashSet<String>()
  private val senderDeps: ProfileProto.SenderDeps

  /** A completed update waiting for apply, with its landing stamp and its decoded byte size. */
  private class Queued(
    val c: ProfileProto.Complete,
    val stamp: Stamp,
    val bytes: Int,
    val group: String?,  // null = sender-keyed path
  )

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
      val deps = d() ?: return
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
      val deps = d() ?: return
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
}
