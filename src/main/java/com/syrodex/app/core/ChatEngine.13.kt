package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.Timer
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatEngine private constructor(
    val me: String,
    private val store: AppStore,
    private val now: () -> Long,
) {
    private var queueFullToastAt = 0L
    /**
     * A single thread runs all engine work, so the plain HashSet and HashMap below are only
     * touched from one thread at a time.
     */
    private val ctx: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + ctx)
    private val inflight = HashSet<String>()
    private val retries = HashMap<String, Retry>()

    // ───── émission ─────
    private suspend fun deliver(c: JSONObject, m: JSONObject) {
        val id = m.optString("id")
        inflight.add(id)
        try {
            val timer = Logic.normalizeTimerJson(m.opt("exp"), Timer.OFF)!!
            val payload = JSONObject().put("t", "text").put("text", m.optString("text"))
                .put("ts", m.opt("ts")).put("exp", Logic.timerJson(timer))
            val sendTtl = Logic.sendTtl(timer)
            if (str(c, "kind") == "dm") sendPayloadDm(c.optString("peer"), payload, id, sendTtl) { store.hasMessage(id) }
            else sendPayloadGm(c.optString("groupId"), payload, id, sendTtl) { store.hasMessage(id) }
            clearRetry(id)
            // Only a still-pending message becomes sent, so a status changed or a row deleted
            // during the send is left as it is.
            store.findMessage(id)?.let { (_, nm) -> if (str(nm, "status") == "pending")
                store.patchMessage(id, JSONObject().put("status", "sent").put("error", JSONObject.NULL)) }
        } catch (e: Exception) {
            // Runs before the error is classified, so stop handling comes before any status
            // change.
            rethrowIfStopped()
            val code = (e as? NetError)?.code ?: (e as? ChatError)?.code
            // hors ligne ou annulé : rien à faire.
            if (code == "offline" || code == "cancelled") return
            // récupérable : le message reste en attente et un nouvel essai est planifié.
            if (code == "timeout" || code == "outbox_full" || code == "queue_full") {
                // No retry is scheduled for a message deleted while it was being sent.
                if (store.hasMessage(id)) {
                    store.patchMessage(id, JSONObject().put("status", "pending").put("error", code))
                    scheduleRetry(id)
                    // Shows this toast at most once per 60 s; for example, after a toast at
                    // 100_000 the next can appear only after 160_000.
                    if (code == "queue_full" && now() - queueFullToastAt > 60_000) {
                        queueFullToastAt = now()
                        toast("File du destinataire pleine — nouvel essai automatique")
                    }
                }
                return
            }
            val errcode = code ?: e.message ?: "erreur"
            store.patchMessage(id, JSONObject().put("status", "failed").put("error", errcode))
            toast(errorText(e))
        } finally {
            // Runs on every exit, including the early returns, so a later retry is never blocked.
            inflight.remove(id)
        }
    }

    // nouvel essai après Logic.retryDelay(n) ; la tâche précédente est annulée.
    private class Retry(var n: Int, var job: Job?)
    private fun scheduleRetry(id: String) {
        val r = retries.getOrPut(id) { Retry(0, null) }
        r.job?.cancel()
        /**
         * The delay is taken before the increment, so the first retry waits retryDelay(0), the
         * next retryDelay(1), and so on.
         */
        val d = Logic.retryDelay(r.n); r.n++
        r.job = scope.launch {
            delay(d)
            withContext(ctx) {
                // A newer schedule or clearRetry replaces or removes r, so this stale job exits;
                // the inflight check stops a second concurrent send of the same id.
                if (retries[id] !== r || inflight.contains(id)) return@withContext
                val (cid, msg) = store.findMessage(id) ?: return@withContext
                if (str(msg, "status") != "pending") return@withContext
                val c = store.convoJson(cid) ?: return@withContext
                deliver(c, msg)
            }
        }
    }
    private fun clearRetry(id: String) { retries.remove(id)?.job?.cancel() }

    // relance d'un message en échec : repasse en attente puis renvoie.
    suspend fun retryMessage(id: String) {
        withContext(ctx) {
            val (cid, m) = store.findMessage(id) ?: return@withContext
            // Only failed messages that are not currently sending are resent.
            if (str(m, "status") != "failed" || inflight.contains(id)) return@withContext
            val c = store.convoJson(cid) ?: return@withContext
            store.patchMessage(id, JSONObject().put("status", "pending").put("error", JSONObject.NULL))
            m.put("status", "pending")
            // Launched rather than awaited, so the caller does not wait for the network.
            scope.launch { deliver(c, m) }
        }
    }

    // la règle elle-même est dans Logic.canDeleteForAll ; DM : pas de groupe.
    fun canDeleteForAll(convId: String, msgId: String): Boolean {
        val (cid, m) = store.findMessage(msgId) ?: return false
        // The message must belong to the conversation given.
        if (cid != convId) return false
        val c = store.convoJson(cid) ?: return false
        if (bool(c, "left")) return false
        val g = if (str(c, "kind") == "dm") null else store.groupJson(c.optString("groupId"))
        return Logic.canDeleteForAll(m, str(c, "kind"), g, me)
    }

    suspend fun deleteForMe(convId: String, ids: List<String>) {
        withContext(ctx) {
            for (id in ids) {
                val (cid, _) = store.findMessage(id) ?: continue
                if (cid != convId) continue
                clearRetry(id)
                store.deleteMessageRow(id)
            }
        }
    }

    suspend fun deleteForEveryone(convId: String, ids: List<String>) {
        withContext(ctx) {
            for (id in ids) {
                if (!canDeleteForAll(convId, id)) continue
                clearRetry(id)
                store.patchMessage(id, JSONObject().put("deleted", true))
            }
        }
    }
}
