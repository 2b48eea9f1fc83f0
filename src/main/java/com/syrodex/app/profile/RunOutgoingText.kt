package com.syrodex.app.profile

/** An outgoing text → queue a profile update toward its DM peer or group when they still need
 * the current version. Best-effort. */
internal suspend fun ProfileSync.runOutgoingText(
    deps: ProfileDeps,
    kind: String,
    peer: String?,
    first: Boolean,
    groupId: String?,
) {
    try {
        val ref = deps.store.mine()
        // Without a version from mine() there is nothing to send, so both branches are skipped.
        val ver = versionOf(ref) ?: return
        when {
            kind == "dm" && peer != null -> {
                if (!acceptedPeer(peer)) return // accepted peers only
                if (first && ref!!.kind != "none") {
                    // A first-sent mark that was taken but could not be undone is remembered
                    // for a resend when this peer is the current target.
                    var transient = deps.store.takeFirstSent(peer, ver)
                    // A taken mark counts as transient only when unmarkSent fails to undo it.
                    if (transient) transient = !deps.store.unmarkSent(peer, ver)
                    if (transient && currentTarget == "u:$peer") resendAfter.add(peer)
                }
                if (!needs(ver, deps.store.sent(peer))) return
                enqueue(deps, "u:$peer")
            }
            kind == "group" || kind == "channel" -> {
                val gid = groupId ?: return
                if (!groupSendable(gid)) return
                // One attested member still lacking ver is enough to queue the whole group once.
                if (attestedOthers(gid).any { needs(ver, deps.store.sent(it)) }) enqueue(deps, "g:$gid")
            }
        }
    } catch (_: Exception) {
    }
}
