package com.syrodex.app.profile

import com.syrodex.app.core.AppStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileSync(
    private val store: AppStore,
    private val port: Port,
    private val now: () -> Long,
) {

    @Volatile
    private var deps: ProfileDeps? = null
    private var retryJob: Job? = null
    private var retryN = 0
    private var stopped = false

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
        val deps = d() ?: throw IllegalStateException("Stockage indisponible")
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
        val deps = d() ?: return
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
}
