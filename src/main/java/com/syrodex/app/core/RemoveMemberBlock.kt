/*
 * Removes a member from a group through the server. The removal stays marked in myRemovals until
 * the server's group reply has been applied under the chain lock. A member.del notice is then
 * queued to the group.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.NetError

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

internal suspend fun ChatEngine.removeMemberBlock(groupId: String, userId: String) {
    try {
        opAdd(myRemovals, groupId, userId)
        val res = net.request("group.remove", JSONObject().put("groupId", groupId).put("userId", userId))
        chain.withLock {
            res.optJSONObject("group")?.let { applyGroupInfo(it) }
            opTake(myRemovals, groupId, userId)
            val g = store.groupJson(groupId)
            // The notice is queued only while the group is still stored locally.
            if (g != null) queueOp(JSONObject()
                .put("to", JSONObject().put("group", groupId))
                .put("payload", JSONObject().put("t", "member.del").put("userId", userId).put("ts", nextTs())))
        }
    } catch (e: NetError) { opTake(myRemovals, groupId, userId); throw ChatError(e.code, ChatEngine.errorText(e)) }
    catch (t: Exception) { opTake(myRemovals, groupId, userId); throw t }
}
