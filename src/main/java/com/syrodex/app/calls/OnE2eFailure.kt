package com.syrodex.app.calls

/** Échec du chiffrement de bout en bout : le pair courant est retiré de l'appel. */
internal fun onE2eFailure(events: CallCore.Events, core: CallCore) {
    val peer = events.current() ?: return
    // The peer is removed by id, with "no_e2e" as the reason.
    core.dropPeer(peer.id, "no_e2e")
}
