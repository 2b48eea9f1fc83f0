package com.syrodex.app.calls

/** Nouveau média distant : republie l'état si un pair est courant. */
internal fun onRemoteMedia(events: CallCore.Events, core: CallCore) {
    // Nothing is published when the event has no current peer.
    if (events.current() != null) core.publish()
}
