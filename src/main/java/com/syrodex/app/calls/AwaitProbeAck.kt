package com.syrodex.app.calls

import java.util.concurrent.CancellationException

/** Attend l'envoi de la sonde puis arme le rally si l'appel correspond encore.
 *  Pas de rally pour une sonde en échec. */
internal suspend fun awaitProbeAck(o: CallCore.Outgoing, probe: CallCore.Probe, core: CallCore, c: CallCore.Call, g: String) {
    try {
        o.done.await()
    } catch (e: CancellationException) {
        throw e   // propage l'annulation
    } catch (_: Throwable) {
        return   // échec d'envoi : silencieux
    }
    // Sonde livrée : note l'instant de l'ack.
    probe.ackAt = core.monoNow()
    val cur = core.call
    // Rally seulement si l'appel est toujours courant et correspond à la sonde.
    if (cur === c && c.probe === probe && c.jid == probe.jid && c.callId == probe.callId && !c.dead) {
        core.armRally(c, g, probe.jid, probe.invite, probe.ackAt)
    }
}
