package com.syrodex.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Attend l'échéance de réparation, libère le timer s'il est toujours le sien, puis
 *  lance la réparation si le pair est toujours courant et qu'une réparation est en cours. */
internal suspend fun CoroutineScope.runRepairTimer(at: Long, core: CallCore, peer: CallCore.Peer, call: CallCore.Call) {
    val d = at - core.monoNow()
    if (d > 0) delay(d)
    // A newer timer may already occupy the slot, so clear it only if this job still owns it.
    if (peer.repairTimer === coroutineContext[Job]) peer.repairTimer = null
    // Nothing happens for a replaced call or peer, or once repairStart is 0.
    if (!core.isCurrent(call, peer) || peer.repairStart == 0L) return
    core.runRepair(call, peer)
}
