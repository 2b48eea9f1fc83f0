/*
 * Opens a direct-message conversation with a found profile. Its fields go to pinFound as JSON,
 * with missing values sent as JSON null. A dm conversation is then ensured and read back from the
 * store.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Profile

import org.json.JSONObject

internal suspend fun ChatEngine.openFoundBody(profile: Profile): Result<Conversation> = runCatching {
    val p = JSONObject()
        .put("id", profile.id)
        .put("handle", profile.handle ?: JSONObject.NULL)
        .put("displayName", profile.displayName ?: JSONObject.NULL)
        .put("identityPub", profile.identityPub ?: JSONObject.NULL)
        .put("dhPub", profile.dhPub ?: JSONObject.NULL)
        .put("dhSig", profile.dhSig ?: JSONObject.NULL)
    // A missing handle is passed as empty text. If the profile is the user's own, the call fails
    // with a "self" ChatError.
    val (userId, self) = pinFound(p, profile.handle ?: "")
    if (self) throw ChatError("self", "C’est votre propre @pseudo")
    val convo = store.ensureConvo("dm", userId, null)
    val cid = convo.optString("id")
    store.conversation(cid)!!
}
