/*
 * Stores an outgoing text as a pending, read message, then launches delivery in the engine's scope
 * without awaiting it; blank text and missing or left conversations return silently.
 */
package com.syrodex.app.core

import kotlinx.coroutines.launch
import org.json.JSONObject

/** Send a text message to [convId]. */
suspend fun ChatEngine.sendText(convId: String, text: String) {
    val t = text.trim()
    val conv = store.convoJson(convId) ?: return
    if (t.isEmpty() || conv.bool("left")) return
    val now = this.now()
    val timer = store.timerOf(convId)
    val msg = JSONObject()
        .put("id", crypto.uuid()).put("from", me)
        .put("text", t).put("ts", now).put("at", now)
        .put("dir", "out").put("status", "pending")
    // Only a timer not set to off adds expiry data; expiresAt may still be absent.
    if (timer.mode != "off") {
        msg.put("exp", Logic.timerJson(timer))
        Logic.expiryOnSend(timer, now)?.let { msg.put("expiresAt", it) }
    }
    store.addMessage(convId, msg)
    store.markRead(convId)
    // For direct chats, marks the peer as known.
    if (conv.str("kind") == "dm") conv.str("peer")?.let { store.markKnown(it) }
    // Expiry less than 30 s away: purge right away.
    msg.longOrNull("expiresAt")?.let { if (it - now < 30_000) purgeTick() }
    scope.launch { deliver(conv, msg) }
    profile.onOutgoingText(conv.optString("kind"), conv.str("peer"), conv.str("groupId"))
}
