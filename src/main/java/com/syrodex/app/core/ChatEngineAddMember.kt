/*
 * Adds a user to a group over the network, registering the pair in myAdds first and removing it
 * afterwards; network errors are rethrown as ChatError.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun ChatEngine.addMemberLocked(groupId: String, id: String) {
    opAdd(myAdds, groupId, id)
    try {
        try {
            val data = net.request(
                "group.add", JSONObject().put("groupId", groupId).put("userId", id),
            )
            // Group info and admission are applied together under the chain lock.
            chain.withLock {
                data.optJSONObject("group")?.let { applyGroupInfo(it) }
                admitMember(groupId, id, "added")
            }
        } catch (e: NetError) {
            throw ChatError(e.code, ChatEngine.errorText(e))
        }
    } finally {
        // Runs whether the request succeeds or throws.
        opTake(myAdds, groupId, id)
    }
}
