/*
 * Validates a trimmed group name and sends a rename request, turning network failures into chat
 * errors.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import org.json.JSONObject

/** Rename a group through the server. */
suspend fun ChatEngine.renameGroup(groupId: String, name: String) {
    val clean = name.trim()
    if (clean.isEmpty()) throw ChatError("invalid", "Nom requis")
    try {
        net.request("group.rename", JSONObject().put("groupId", groupId).put("name", clean))
    } catch (e: NetError) {
        // Keeps the network error's code.
        throw ChatError(e.code, ChatEngine.errorText(e))
    }
}
