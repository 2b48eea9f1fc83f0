package com.syrodex.app.profile

import com.syrodex.app.core.AppStore
import com.syrodex.app.core.Logic
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileSync internal constructor(
    internal val store: AppStore,
    internal val port: Port,
    private val now: () -> Long,
) {

    @Volatile
    private var deps: ProfileDeps? = null

    private var gwaitJob: Job? = null

    internal var retryJob: Job? = null

    private var retryN = 0

    private var stopped = false

    /**
     * Clears a group's photo: only editors may do it, and a group without a
     * photo is left untouched. The change is queued as a "G:" group job.
     */
    suspend fun deleteGroupPhoto(gid: String) {
        val deps = d() ?: throw IllegalStateException("Stockage indisponible")
        val allowed = withContext(chatCtx) { canEditGroupPhoto(gid) }
        if (!allowed) {
            throw IllegalStateException("Seuls les administrateurs peuvent changer cette photo")
        }
        val ref = deps.store.group(gid)
        if (ref == null || ref.kind == "none") return
        val ts = withContext(chatCtx) { nextGroupTs(deps, gid) }
        deps.store.setGroupNone(gid, ts)
        deps.store.addGPending("G:$gid")
        ProfilePhotos.refresh(deps.store)
        // A fresh change cancels any pending retry and drains at once with a reset backoff.
        withContext(chatCtx) {
            retryN = 0
            retryJob?.cancel(); retryJob = null
            drain()
        }
    }

    fun onMemberAdmitted(gid: String, uid: String, again: Boolean = false) {
        if (stopped) return
        val deps = d() ?: return
        // Malformed ids and the local user are ignored.
        if (!ProfileProto.GROUP_ID_RE.matches(gid) || !Logic.USER_ID_RE.matches(uid) || uid == me) return
        val ts = now()
        port.scope.launch {
            // Queue the member job unless a key delivery for this member is still pending.
            if (again || !gkeyPending(gid, uid)) deps.store.addGPending("M:$gid:$uid")
            withContext(chatCtx) {
                retryN = 0
                retryJob?.cancel(); retryJob = null
                drain()
            }
        }
    }

    fun onGkeyDone() {
        if (stopped) return
        // The awaited group key has arrived: stop waiting and resume the queue.
        gwaitJob?.cancel(); gwaitJob = null
        drain()
    }

    /**
     * If the pending operations cannot be read, no key delivery is assumed pending, so the member
     * job goes ahead.
     */
    private fun gkeyPending(gid: String, uid: String): Boolean = try {
        store.pendingOps().any { o ->
            val k = o.optJSONObject("gkey")
            k != null && k.optString("group") == gid && k.optString("user") == uid
        }
    } catch (_: Exception) { false }

    /**
     * Process at most one eligible pending group job; returns false when the
     * queue is empty or has to wait for a retry or a group key.
     */
    private suspend fun groupStep(d: ProfileDeps): Boolean {
        val store = d.store
        val q = store.gpending()
        // "M:" entries are sliced at fixed offsets below: the group id is read from chars 2 to 33
        // and the user id from char 35 on, so member jobs must carry 32-character group ids.
        if (q.isEmpty()) return false
        // Prefer a job not blocked on a pending group-key delivery.
        val job = q.firstOrNull { g ->
            if (!g.startsWith("M:")) true
            else !gkeyPending(g.substring(2, 34), g.substring(35))
        } ?: return false.also {
            // All blocked: wait for the group key.
            scheduleGwait()
        }
        val r = try {
            sendGroupJob(d, job)
        } catch (_: Exception) {
            // A failure after stop counts as transient so the job stays queued for a retry; any
            // other failure is fatal and drops the job.
            if (stopped) "transient" else "fatal"
        }
        // "wait" and "again" keep the job queued and let the caller keep draining.
        when (r) {
            "wait" -> return true
            "again" -> return true
            "transient" -> { scheduleRetry(); return false }
            else -> Unit
        }
        // Any other result consumes the job; a success also paces the queue.
        store.removeGPending(job)
        // Only a success resets the retry backoff.
        if (r == "ok") { retryN = 0; delay(150L) }
        return true
    }
}
