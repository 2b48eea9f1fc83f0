package com.syrodex.app.core

import org.json.JSONArray
import org.json.JSONObject

// The ACTUAL wipe + the revoke/del fan-out.
internal suspend fun ChatEngine.deleteForEveryoneBody(ids: List<String>, convId: String) {
    for (id in ids) {
        val (c, m) = store.findMessage(id) ?: continue
        val convo = store.convoJson(c)
        // Only ids found in convId are touched, and nothing is deleted in a conversation we have
        // left.
        if (convo == null || c != convId || bool(convo, "left")) continue
        val group = if (str(convo, "kind") == "dm") null else store.groupJson(convo.optString("groupId"))
        if (!Logic.canDeleteForAll(m, str(convo, "kind"), group, me)) continue
        val out = str(m, "dir") == "out"
        // A failed outgoing message never went out: its delete stays local and
        // nothing goes on the wire.
        val wasPending = out && str(m, "status") == "failed"
        if (out) { net.cancelSend(id); clearRetry(id) }
        store.removeMessages(listOf(id))
        if (!wasPending) {
            // Only our own messages get a revoke op. The del payload goes to the conversation for
            // either direction.
            if (out) queueOp(JSONObject().put("revoke", JSONArray().put(id)))
            queueOp(JSONObject().put("to", toOf(convo))
                .put("payload", JSONObject().put("t", "del").put("ids", JSONArray().put(id))))
        }
    }
}
