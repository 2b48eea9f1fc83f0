package com.syrodex.app.profile

/** A DM contact forgotten → drop their cached photo and, unless still an accepted peer, the
 * contact; then refresh photos. Best-effort. */
internal suspend fun ProfileSync.runDmForgotten(deps: ProfileDeps, uid: String) {
    try {
        deps.store.forgetPhoto(uid)
        // An accepted peer keeps their contact entry; only the cached photo is dropped.
        if (!acceptedPeer(uid)) deps.store.forgetContact(uid, pinned(uid))
        ProfilePhotos.refresh(deps.store)
    } catch (_: Exception) {
    }
}
