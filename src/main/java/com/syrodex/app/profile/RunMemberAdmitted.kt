package com.syrodex.app.profile

/** A member admitted → queue a group photo resend toward them if one is set. */
internal suspend fun ProfileSync.runMemberAdmitted(
    deps: ProfileDeps,
    gid: String,
    uid: String,
    again: Boolean,
    t: Long,
) {
    try {
        val ref = deps.store.group(gid) ?: return
        // Only photo and video group kinds are resent; any other kind is skipped.
        if (ref.kind != "photo" && ref.kind != "video") return
        if (!canEditGroupPhoto(gid) || !store.isAttested(gid, uid)) return
        val key = "$gid|$uid"
        // Reopen only when `again` is set and at least 10 minutes have passed since the last
        // reopen; otherwise skip if the same header was already sent.
        val lastAgain = againAt[key]
        if (again && (lastAgain == null || (t - lastAgain) >= 10L * 60L * 1000L)) {
            // Caps the reopen map at 5000 keys by dropping every entry, so any key may reopen at
            // once afterwards.
            if (againAt.size >= 5000) againAt.clear()
            againAt[key] = t
            sentG.remove(key) // resend toward them despite a prior same-header tick
        } else if (sentG[key] == ref.sha) {
            return
        }
        if (deps.store.addGPending("M:$gid:$uid")) drain()
    } catch (_: Exception) {
    }
}
