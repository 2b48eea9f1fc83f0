/*
 * After 30 s, clears iceTimer, then calls unreachable if the peer is current, unconnected and
 * repairStart is not positive.
 */
package com.syrodex.app.calls

import kotlinx.coroutines.delay

internal suspend fun CallCore.armIceTimer(peer: CallCore.Peer, c: CallCore.Call) {
        delay(30_000)
        peer.iceTimer = null
        if (isCurrent(c, peer) && !peer.connected && peer.repairStart <= 0L) unreachable(c, peer)
    }
