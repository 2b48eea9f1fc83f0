package com.syrodex.app.core

import com.syrodex.app.contract.Conversation

// Resolves the pseudo and finds or creates the dm conversation with it.
internal suspend fun ChatEngine.openDmBody(handle: String): Result<Conversation> = runCatching {
    val h = AppStore.normalizeHandle(handle)
    // Validation runs on the normalized handle, and the error message shows that form.
    if (!AppStore.HANDLE_RE.matches(h)) throw ChatError("invalid_handle", "@$h n’est pas un pseudo valide")
    val raw = lookupHandle(h)
    val (peerUid, isSelf) = pinFound(raw, h)
    // pinFound flags a handle that resolves to ourselves.
    if (isSelf) throw ChatError("self", "C’est votre propre @pseudo")
    val conv = store.ensureConvo("dm", peerUid, null)
    val id = conv.optString("id")
    // Re-read by id to return the stored Conversation rather than ensureConvo's JSON.
    store.conversation(id)!!
}
