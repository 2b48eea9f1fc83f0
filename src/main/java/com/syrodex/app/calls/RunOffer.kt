package com.syrodex.app.calls

import java.util.concurrent.CancellationException

/** Awaits the created peer, adopts [jid] if it has none, and negotiates while [call] is current. */
internal suspend fun CallCore.runOffer(
    job: CallCore.CreateJob, jid: String?, call: CallCore.Call,
) = try {
    // A null peer means nothing is negotiated.
    job.deferred.await()?.let { peer ->
        if (jid != null && peer.jid == null && isCurrent(call, peer)) peer.jid = jid
        if (isCurrent(call, peer)) negotiate(call, peer)
    }
    Unit
} catch (e: CancellationException) {
    // Cancellation is rethrown so the coroutine stops; any other failure is only logged.
    throw e
} catch (e: Throwable) {
    hooks.log("[calls] offer ${codeOf(e) ?: e.message}")
}
