package com.syrodex.app.profile

import com.syrodex.app.core.AppStore
import com.syrodex.app.core.Logic
import kotlinx.coroutines.launch

class ProfileSync {
  /** A completed profile queued for apply. */
  private class Queued(val c: ProfileProto.Complete, val stamp: Stamp, val bytes: Int, val group: String?)

  private var stopped = true
  @Volatile private var deps: ProfileDeps? = null

  private lateinit var reasm: ProfileProto.Reassembler
  private lateinit var greasm: ProfileProto.Reassembler
  private val applyLock = Object()
  private val waiting = HashMap<String, Queued>()
  private var queuedBytes = 0L

  internal lateinit var store: AppStore
  internal lateinit var port: Port

  /** Last version sent per key; group entries are keyed "$gid|…". */
  internal lateinit var sentG: HashMap<String, String>

  /** Per-key time stamps; group entries are keyed "$gid|…". */
  internal lateinit var againAt: HashMap<String, Long>

  fun prune() {
    if (stopped) return
    val d = d() ?: return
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
}
