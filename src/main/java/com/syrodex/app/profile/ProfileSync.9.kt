package com.syrodex.app.profile

import com.syrodex.app.core.AppStore
import kotlinx.coroutines.delay

class ProfileSync(val store: AppStore) {
    // Pending key whose version is being sent right now.
    var currentTarget: String? = null
    private var retryN = 0
    private var stopped = false
    val resendAfter = HashSet<String>()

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
                        delay(150)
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
            delay(150)
        }
    }

}
