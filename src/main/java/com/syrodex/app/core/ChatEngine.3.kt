package com.syrodex.app.core

import com.syrodex.app.contract.CryptoFacade
import com.syrodex.app.profile.ProfileSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The messaging engine.
 */
class ChatEngine(@JvmField val crypto: CryptoFacade, @JvmField val now: () -> Long) {

    internal class Retry(var n: Int, var job: Job?)

    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @JvmField val store = AppStore(this)
    private val profile = ProfileSync(this)

    internal var current: String? = null

    internal val inflight = HashSet<String>()
    internal val retries = HashMap<String, Retry>()

    // ---------- conversations ----------
    fun openConvo(convId: String) {
        scope.launch {
            // Unknown conversation ids leave the current conversation unchanged.
            if (store.convoJson(convId) == null) return@launch
            current = convId
            store.clearMissed(convId)
            purgeTick()
            seeCurrent()
        }
    }

    fun closeConvo(convId: String? = null) {
        scope.launch {
            // Null closes whatever is open; otherwise only a matching conversation is closed.
            if (convId == null || current == convId) current = null
        }
    }

    fun markSeen(convId: String) {
        scope.launch {
            current = convId
            seeCurrent()
        }
    }

    fun groupName(id: String): String {
        val g = store.groupJson(id)
        if (g != null) {
            val n = g.str("name")
            if (n != null && n.isNotEmpty()) return n
        }
        val c = store.convoJson("g:$id")
        val t = c?.str("title")
        // The group record's name wins, then the conversation title, then a fixed label.
        return if (t != null && t.isNotEmpty()) t else "Groupe"
    }

    private fun addSystemLine(cid: String, text: String) {
        val ts = now()
        val m = JSONObject()
            .put("id", crypto.uuid())
            .put("from", getMe())
            .put("text", text)
            .put("ts", ts)
            .put("at", ts)
            .put("dir", "in")
            .put("status", "received")
            .put("sys", true)
        Logic.expiryOfSystemLine(store.timerOf(cid), ts)?.let { m.put("expiresAt", it) }
        store.addMessage(cid, m)
    }

    // ---------- reconnect orchestration ----------

    private suspend fun onReady(groups: JSONArray) {
        val have = HashSet<String>()
        for (g in groups.objects()) {
            val gid = g.str("id") ?: continue
            have.add(gid)
            applyGroupInfo(g)
        }
        // Groups stored locally but absent from the server list are treated as removed.
        for (gid in store.groupIds()) if (gid !in have) onGroupRemoved(gid)
        replayPendingEnv()
        runOps()
        resendPending()
        profile.onReady()
    }

    private fun resendPending() {
        for ((convId, m) in store.pendingOutgoing()) {
            val id = m.optString("id")
            // Messages already being delivered are skipped so they are not sent twice.
            if (id in inflight) continue
            // Any scheduled retry is cancelled because the message is being resent now.
            retries[id]?.let { it.job?.cancel(); it.job = null }
            val c = store.convoJson(convId)
            // A message whose conversation is gone or has been left is marked failed instead of
            // sent.
            if (c == null || c.bool("left")) { store.patchMessage(id, JSONObject().put("status", "failed")); continue }
            scope.launch { deliver(c, m) }
        }
    }

    // ---------- queued operations ----------
    fun queueOp(item: JSONObject): JSONObject {
        // The id is set before storing so the stored op and the launched run share it.
        if (!item.has("id")) item.put("id", crypto.uuid())
        val result = store.addOp(item)
        scope.launch { runOp(result) }
        return result
    }

    private fun runOps() {
        for (t in store.pendingOps()) scope.launch { runOp(t) }
    }

    private suspend fun runGkeyOp(t: JSONObject) {
        val g = t.getJSONObject("gkey")
        val groupId = g.optString("group")
        val user = g.optString("user")
        val kid = g.optString("kid")
        val grp = store.groupJson(groupId)
        val cur = store.currentGroupKey(groupId)
        // A queued key op for an older kid is dropped once the group key has rotated, so a
        // superseded key is never sent.
        if (grp == null || cur == null || cur.first != kid) return
        // The key only goes to a recipient who is still attested.
        if (!store.isAttested(groupId, user)) return
        // The recipient is left out of the member list carried in the key payload.
        val recipients = Logic.keyRecipients(grp, store.attestedOf(groupId), getMe()).filter { it != user }
        val key = JSONObject()
            .put("t", "gkey").put("group", groupId).put("kid", kid)
            .put("key", cur.second)
            .put("timer", Logic.timerJson(store.timerOf("g:$groupId")))
            .put("members", JSONArray(recipients))
            .put("ts", g.opt("ts"))
        sendPayloadDm(user, key, t.optString("id"))
    }

}
