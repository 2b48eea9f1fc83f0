/*
 * Adapts the chat engine to the call layer's dependency contract by forwarding each method to the
 * engine's store, network client or group helpers. The send methods switch to the engine's context
 * and wait for the timed send. The missed-call methods record the call in the store, and missed
 * also posts an alert. Notification delivery is left to the onNotify callback supplied by the
 * caller.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.CallDeps
import com.syrodex.app.contract.TurnCreds
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Dépendances d'appel fournies par le [ChatEngine] : annuaire, groupes, envoi et notifications. */
class CallDepsImpl(
    private val engine: ChatEngine,
    private val onNotify: (title: String, body: String) -> Unit,
) : CallDeps {
    /**
     * Returns an empty string when there is no session, so callers never receive null.
     */
    override fun myId(): String = engine.store.session()?.userId ?: ""

    /**
     * Requests TURN credentials with an empty JSON body and parses the reply; any exception from
     * the request reaches the caller.
     */
    override suspend fun turnCreds(): TurnCreds =
        TurnCreds.fromJson(engine.net.request("turn.creds", JSONObject()))

    override fun isContact(id: String) = engine.store.isContact(id)

    override fun isMember(groupId: String) = engine.store.isMember(groupId)

    override fun isAttested(groupId: String, id: String) =
        engine.store.isAttested(groupId, id)

    /**
     * The caller suspends until sendGmWithTimeout returns on engine.ctx.
     */
    override suspend fun sendGm(groupId: String, payload: JSONObject): Unit =
        withContext(engine.ctx) { engine.sendGmWithTimeout(groupId, payload) }

    override suspend fun sendDm(to: String, payload: JSONObject): Unit =
        withContext(engine.ctx) { engine.sendDmWithTimeout(to, payload) }

    override fun missed(kind: String, id: String) {
        // Any kind other than "dm" is stored as "group", so "channel" becomes "group".
        engine.store.noteMissedCall(if (kind == "dm") "dm" else "group", id)
        // The alert body is the contact's name for a DM and the group's name otherwise.
        engine.notice(ChatNotice.Alert(
            "Appel manqué",
            if (kind == "dm") engine.store.nameOf(id) else engine.groupName(id),
        ))
    }

    override fun displayName(id: String) = engine.store.nameOf(id)
    override fun handleOf(id: String) = engine.store.contact(id)?.handle
    /**
     * Falls back to "Moi" when the stored name is empty.
     */
    override fun myName() = engine.store.meName().ifEmpty { "Moi" }
    /**
     * Checks the group's stored JSON for this id through Logic, unlike isMember, which takes only
     * the group id.
     */
    override fun isListed(groupId: String, id: String) =
        Logic.isMember(engine.store.groupJson(groupId), id)
    override fun online() = engine.net.isReady
    override fun groupName(groupId: String) = engine.groupName(groupId)
    /**
     * Records the missed call exactly like missed, but posts no alert.
     */
    override fun missedQuiet(kind: String, id: String) {
        engine.store.noteMissedCall(if (kind == "dm") "dm" else "group", id)
    }
    override fun notify(title: String, body: String) = onNotify(title, body)
}
