package com.syrodex.app.core

// Local wipe; unsent outgoing messages have their send cancelled first.
internal suspend fun ChatEngine.deleteForMeBody(ids: List<String>, convId: String) {
    for (id in ids) {
        val (c, m) = store.findMessage(id) ?: continue
        if (c != convId) continue
        // Only pending or failed outgoing messages can still be sending, so cancel them and drop
        // their retry.
        if (str(m, "dir") == "out" && (str(m, "status") == "pending" || str(m, "status") == "failed")) {
            net.cancelSend(id)
            clearRetry(id)
        }
        store.removeMessages(listOf(id))
    }
}
