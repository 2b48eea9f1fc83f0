package com.syrodex.app.calls

/**
 * Suit l'état de connexion du pair courant : lien établi, perte du lien,
 * pair injoignable ou fermeture.
 */
internal fun onConnectionState(events: CallCore.Events, state: String, core: CallCore) {
    // Events arriving with no current peer are ignored.
    val peer = events.current() ?: return
    when (state) {
        "connected" -> {
            peer.connected = true
            peer.live = true
            peer.iceTimer?.cancel()
            peer.iceTimer = null
            // A repairStart above zero marks a repair in progress, which this connection ends.
            if (peer.repairStart > 0) {
                core.endRepair(peer)
            }
            core.markLinked(events.c, peer.id)
            // Première liaison de l'appel : l'alarme de jonction n'a plus lieu d'être.
            if (!events.c.linked) {
                events.c.linked = true
                events.c.joinExpired = false
                // Alarms belong to the core's current call only, so events from another call must
                // not clear them.
                if (core.call === events.c) core.clearAlarm("join", "known")
            }
            if (events.c.state != "active") {
                events.c.state = "active"
                // Only the first activation sets startedAt, so reconnections keep the original
                // start time.
                if (events.c.startedAt == 0L) events.c.startedAt = core.now()
                if (core.call === events.c) core.clearAlarm("ring", "join")
            }
            core.publish()
        }
        "disconnected", "failed" -> {
            peer.live = false
            // A peer that was connected or in repair goes to linkLost, which is told whether the
            // state was "failed".
            if (peer.connected || peer.repairStart > 0) {
                core.linkLost(events.c, peer, state == "failed")
            } else if (state == "failed" && peer.established) {
                // Jamais connecté : le pair est marqué injoignable.
                peer.iceTimer?.cancel(); peer.iceTimer = null
                core.unreachable(events.c, peer)
                // Leaves before the publish below.
                return
            }
            core.publish()
        }
        "closed" -> core.dropPeer(peer.id, state)
        else -> core.publish()
    }
}
