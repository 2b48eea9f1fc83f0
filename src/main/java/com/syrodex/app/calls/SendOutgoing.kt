/*
 * Sends one outgoing signal, directly to `to` when set or otherwise to the group, and settles
 * `o.done` for its waiters; the running job is dropped from `core.inflight` whatever the outcome.
 */
package com.syrodex.app.calls

import com.syrodex.app.contract.NetError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Envoie un signal sortant (DM ou groupe) et résout `done` selon le résultat. */
internal suspend fun CoroutineScope.sendOutgoing(o: CallCore.Outgoing, core: CallCore) {
    try {
        if (o.to != null) {
            core.deps.sendDm(o.to, o.payload)
        } else {
            core.deps.sendGm(o.group!!, o.payload)
        }
        o.done.complete(Unit)
    } catch (e: CancellationException) {
        // Cancellation still fails `done`, so waiters do not hang, and the rethrow keeps the
        // coroutine cancelled.
        o.done.completeExceptionally(NetError("cancelled", "Envoi abandonné"))
        throw e
    } catch (e: Throwable) {
        o.done.completeExceptionally(e)
        core.hooks.log("[calls] signal " + (core.codeOf(e) ?: e.message))
    } finally {
        coroutineContext[Job]?.let { core.inflight.remove(it) }  // désenregistre même annulé
    }
}
