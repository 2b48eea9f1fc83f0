package com.syrodex.app.calls

import java.util.concurrent.CancellationException

/** Renégocie avec le pair courant une fois la session établie. */
internal suspend fun onNegotiationNeeded(events: CallCore.Events, core: CallCore) {
    val peer = events.current() ?: return
    if (!peer.established) return
    try {
        core.negotiate(events.c, peer)
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Throwable) {
        core.hooks.log("[calls] renégociation ${e.message}")
    }
}
