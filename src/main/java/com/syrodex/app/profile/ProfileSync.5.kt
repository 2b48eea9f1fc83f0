package com.syrodex.app.profile

import kotlinx.coroutines.launch

/**
 * Drives profile-photo sync over the DM and group channels: reassembled entries are validated and
 * committed to the media store, then the shown photos are refreshed.
 */
class ProfileSync {

  @Volatile
  private var deps: ProfileDeps? = null
  private var stopped = false
  private val reasm = ProfileProto.Reassembler()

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
    val deps = d() ?: return
    reasm.forget(uid)
    forgetPending(uid)
    work.launch { deps.store.forgetPeer(uid) }
  }
}
