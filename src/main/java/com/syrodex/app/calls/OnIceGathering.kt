package com.syrodex.app.calls

/** Collecte ICE terminée sans aucun candidat relais : avertit l'appel. */
internal fun onIceGathering(events: CallCore.Events, state: String, core: CallCore) {
    val peer = events.current() ?: return
    // Other gathering states do nothing; only completion with zero relays warns.
    if (state == "complete" && peer.relayCands == 0) core.warnRelay(events.c)
}
