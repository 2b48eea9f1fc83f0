package com.syrodex.app.core

import kotlinx.coroutines.delay
import org.json.JSONObject

/** Wait, then retry one pending send; marks it failed if the conversation is gone or left. */
internal suspend fun ChatEngine.scheduleRetry(delayMs: Long, retry: ChatEngine.Retry, id: String) {
    delay(delayMs)
    retry.job = null
    val found = store.findMessage(id) ?: run { retries.remove(id); return }
    // Messages no longer pending need no retry; their entry is dropped.
    if (found.second.str("status") != "pending") { retries.remove(id); return }
    val conv = store.convoJson(found.first)
    if (conv == null || conv.bool("left")) {
        retries.remove(id)
        store.patchMessage(id, JSONObject().put("status", "failed"))
        return
    }
    // Skipped while this id is already in flight; the retry entry is kept.
    if (id !in inflight) deliver(conv, found.second)
}
