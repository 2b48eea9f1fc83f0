package com.syrodex.app.core

import com.syrodex.app.contract.CryptoFacade
import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.PinResult
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatEngine(
    private val store: AppStore,
    private val net: SyrodexNet,
    private val crypto: CryptoFacade,
    private val now: () -> Long,
    private val ctx: ExecutorCoroutineDispatcher
) {
    private val keyReq = HashMap<String, KeyReq>()

    suspend fun sendText(convId: String, text: String) = withContext(ctx) {
        val peer = store.peerIdFromConvId(convId)
        // The "gm_" prefix is stripped, so "gm_abc" sends to group "abc".
        if (convId.startsWith("gm_")) sendPayloadGm(convId.substring(3), JSONObject().put("kind", "text").put("text", text))
        else sendPayloadDm(peer, JSONObject().put("kind", "text").put("text", text))
        Unit
    }

    suspend fun sendPayloadDm(
        userId: String, payload: JSONObject,
        id: String? = null, ttl: Int? = null, alive: (() -> Boolean)? = null
    ): String {
        val s = store.session() ?: throw ChatError("unknown_contact", "Contact inconnu")
        var contact = store.contactJson(userId)
        if (contact == null || store.needsRefresh(userId)) {
            val user = lookupUser(JSONObject().put("userId", userId))
            val verdict = pinVerified(user, userId)
            // A rejected pin drops the contact even if it is stored. Otherwise the contact is
            // re-read, since the lookup may have stored or refreshed it.
            contact = if (verdict is PinResult.Rejected) null else store.contactJson(userId)
            if (contact == null || store.needsRefresh(userId)) {
                // A contact that is stored but rejected or still due for refresh is reported as
                // unverified rather than unknown.
                throw if (store.contactJson(userId) != null)
                    ChatError("unverified_contact", "Clé du contact non vérifiable")
                else ChatError("unknown_contact", "Contact inconnu")
            }
        }
        val env = crypto.sealDm(
            myId = getMe(), peerUserId = userId, peerDhPub = contact!!.optString("dhPub"),
            myDH = s.dhPriv, myIdentityPriv = s.identityPriv, id = id, payload = payload
        )
        // Checked after sealing and just before sending, so a cancelled send never reaches the
        // network.
        alive?.let { if (!it()) throw NetError("cancelled", "Envoi annulé") }
        net.send(JSONObject().put("user", userId), env, ttl)
        return env.optString("id")
    }

    suspend fun sendPayloadGm(
        groupId: String, payload: JSONObject,
        id: String? = null, ttl: Int? = null, alive: (() -> Boolean)? = null
    ): String {
        val s = store.session() ?: throw ChatError("no_group_key", "Clé de groupe absente")
        val group = store.groupJson(groupId)
        var key = store.currentGroupKey(groupId)
        if (key == null && group != null) {
            val rq = keyReq[groupId]
            // demande de clé restée sans réponse : au moins 2 essais, le dernier il y a plus de 30 s
            val stale = rq != null && rq.n >= 2 && (now() - rq.at) > 30_000L
            // A manager rekeys when no other member can be asked for the key, or when asking has
            // stalled. Anyone else only sends a request, so this send then fails with
            // no_group_key.
            if (Logic.isManager(group, getMe()) && (Logic.keyRequestTargets(group, getMe(), 1).isEmpty() || stale)) key = rekey(group)
            else requestGroupKey(groupId)
        }
        val k = key ?: throw ChatError("no_group_key", "Clé de groupe absente")
        // The key's first part is the version sealed into the envelope, the second is the key
        // itself.
        val env = crypto.sealGm(myId = getMe(), groupId = groupId, version = k.first,
            key = k.second, myIdentityPriv = s.identityPriv, id = id, payload = payload)
        alive?.let { if (!it()) throw NetError("cancelled", "Envoi annulé") }
        net.send(JSONObject().put("group", groupId), env, ttl)
        return env.optString("id")
    }
}
