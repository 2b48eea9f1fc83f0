package com.syrodex.app.profile

// This file shows part 4 of 14 of the ProfileSync class. This part holds the suspending
// applyNow path, which checks an incoming profile update against stored timestamps and
// media, then refuses it or stores it. It uses these members declared in other parts:
//   private fun stampOf(key: String): Stamp
//   private fun fresh(key: String, s: Stamp): Boolean
//   private fun noting(deps: ProfileDeps, key: String): ProfileMedia
//   fun acceptedPeer(uid: String): Boolean
//   class Stamp
class ProfileSync {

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

}
