package com.syrodex.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Attend l'échéance des barres, libère le timer s'il est toujours le sien, puis
 *  rattrape, publie les appels de groupe et réévalue l'appel en cours. */
internal suspend fun CoroutineScope.runBarsUpdate(at: Long, core: CallCore) {
    val d = at - core.monoNow()
    if (d > 0) delay(d)
    val me = coroutineContext[Job]
    // Clear the slot only if no newer bars timer replaced this job, so a rescheduled one survives.
    if (core.barsJob === me) {
        core.barsJob = null
        core.barsAt = 0L
    }
    core.catchUp()
    core.publishGroupCalls()
    core.call?.let { core.reconsider(it) }
}
