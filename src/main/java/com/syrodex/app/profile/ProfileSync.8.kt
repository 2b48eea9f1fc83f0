package com.syrodex.app.profile

import com.syrodex.app.core.AppStore
import kotlinx.coroutines.launch

/**
 * Pushes our own profile media to eligible peers through a pending book that is drained by at most
 * one coroutine at a time.
 */
class ProfileSync(
    internal val store: AppStore,
    internal val port: Port,
) {

    internal var currentTarget: String? = null

    @Volatile
    private var deps: ProfileDeps? = null

    @Volatile
    private var draining = false

    @Volatile
    private var rerun = false

    private var stopped = false

    /** Inbound text arrived: if the author may receive our profile and the version we last sent them
     *  differs from our current one, enqueue a push to them.
     *
     *  kind "dm" is accepted for an accepted peer; kind "group" only if the author is attested in
     *  [groupId]. Any other kind is ignored.
     *
     *  Returns immediately when [stopped]. */
    fun onIncomingText(from: String, kind: String, groupId: String?) {
        if (stopped) return
        val client = d() ?: return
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
        val client = d() ?: return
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

}
