package com.syrodex.app.calls

import org.json.JSONObject

/** Transmet un candidat ICE local au pair courant et compte les candidats relais. */
internal fun onIceCandidate(events: CallCore.Events, candidate: JSONObject, core: CallCore) {
    val peer = events.current() ?: return
    // This count is checked when gathering completes to decide on the relay warning.
    if (CallCore.isRelay(candidate)) peer.relayCands++
    core.sendDm(peer.id, core.payload("t" to "call.ice", "callId" to events.c.callId, "candidate" to candidate))
}
