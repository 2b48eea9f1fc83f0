package com.syrodex.app.core

import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ChatEngine(
    val store: AppStore = AppStore(),
    val net: SyrodexNet = SyrodexNet(),
    val now: () -> Long = { System.currentTimeMillis() },
    // context that serializes work on engine state
    val ctx: ExecutorCoroutineDispatcher,
    val scope: CoroutineScope,
) {
    var current: String? = null
    var foreground: Boolean = false

    // ack batching: one ack packet per peer per 500ms window instead of one per message
    private val ackQueue = java.util.LinkedHashMap<String, java.util.LinkedHashSet<String>>()

    private var ackJob: Job? = null
    private fun queueAck(to: String, msgId: String) {
        ackQueue.getOrPut(to) { java.util.LinkedHashSet() }.add(msgId)
        // Only one timer runs at a time; every ack queued within the window rides on it.
        if (ackJob == null) {
            ackJob = scope.launch {
                delay(500)
                flushAcks()
            }
        }
    }

    private fun flushAcks() {
        // Cleared first so an ack queued after this point starts a fresh 500ms window.
        ackJob = null
        // Snapshot before clearing so the sends below never read the shared queue.
        val runs = ackQueue.map { it.key to it.value.toList() }
        ackQueue.clear()
        for ((to, ids) in runs) {
            scope.launch {
                try {
                    sendPayloadDm(to, JSONObject().put("t", "ack").put("ids", JSONArray(ids)), null, null)
                } catch (e: Exception) {
                    // Unless rethrowIfStopped throws, a failed ack send is dropped, not requeued.
                    rethrowIfStopped()
                }
            }
        }
    }

    // displayed receipt: only sent for the open conversation while foregrounded,
    // batched per author the same way as acks.
    private fun seeCurrent() {
        val p = current ?: return
        if (!foreground) return
        store.markRead(p)
        val marked = store.markDisplayed(p)
        if (marked.isEmpty()) return
        val byPeer = LinkedHashMap<String, MutableList<String>>()
        // Grouped so each author gets one read packet.
        for ((id, peer) in marked) byPeer.getOrPut(peer) { mutableListOf() }.add(id)
        for ((peer, ids) in byPeer) {
            scope.launch {
                try {
                    sendPayloadDm(peer, JSONObject().put("t", "read").put("ids", JSONArray(ids)), null, null)
                } catch (e: Exception) {
                    rethrowIfStopped()
                }
            }
        }
        purgeTick() // reschedule the purge timer after new reads
    }

    private var purgeJob: Job? = null

    // purge scheduler: abandon expired outgoing sends, purge expired messages, then
    // wake when the soonest message expires. falls back to a 30s poll.
    fun purgeTick() {
        // Cancelling first keeps a single purge loop alive when seeCurrent reschedules.
        purgeJob?.cancel()
        purgeJob = scope.launch {
            try {
                for ((cid, m) in store.expiredOutgoing()) abandonSend(cid, m)
                store.purgeExpired()
            } catch (e: Exception) {
                // next tick retries; never let the loop die
            }
            val next = store.nextExpiry()
            val wait = if (next == null) 30_000L
                else max(500L, min(30_000L, next - now() + 50))
            delay(wait)
            purgeTick()
        }
    }

    // give up on a never-delivered message: cancel the send and its retry, and if a
    // peer may have received it, queue a revoke and a delete to the conversation.
    private suspend fun abandonSend(cid: String, m: JSONObject) {
        val msgId = m.optString("id")
        val state = net.sendState(msgId)
        // Sent or timed out means the peer may hold the message; otherwise there is nothing to
        // revoke.
        val claimed = state == "sent" || str(m, "error") == "timeout"
        net.cancelSend(msgId)
        clearRetry(msgId)
        if (!claimed) return
        val conv = store.convoJson(cid)
        val op = JSONObject().put("revoke", JSONArray(listOf(msgId)))
        // The revoke is queued even when the conversation is gone or left; the delete needs a live
        // membership.
        queueOp(op)
        if (conv != null && !bool(conv, "left")) {
            val delTo = JSONObject().put("to", toOf(conv))
                .put("payload", JSONObject().put("t", "del").put("ids", JSONArray(listOf(msgId))))
            queueOp(delTo)
        }
    }

    // conversation json -> the op "to" target (user|group), shared with revoke fan-out
    fun toOf(c: JSONObject): JSONObject =
        if (str(c, "kind") == "dm") JSONObject().put("user", str(c, "peer"))
        else JSONObject().put("group", str(c, "groupId"))

    // abandon every outgoing message that is still unsent
    suspend fun cancelAllPendingSends() = withContext(ctx) {
        // Runs on ctx to serialize with other engine state changes.
        for ((cid, m) in store.unsentOutgoing()) abandonSend(cid, m)
    }
}
