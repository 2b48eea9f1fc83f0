/*
 * After 40 s, clears answerTimer. If the peer is still current but not established, it sends a
 * call.end DM with reason timeout and drops that peer.
 */
package com.syrodex.app.calls

import kotlinx.coroutines.delay

internal suspend fun CallCore.awaitAnswer(peer: CallCore.Peer, c: CallCore.Call) {
        delay(40_000)
        peer.answerTimer = null
        if (isCurrent(c, peer) && !peer.established) {
            sendDm(peer.id, payload("t" to "call.end", "callId" to c.callId, "reason" to "timeout"))
            dropPeer(peer.id, "timeout")
        }
    }
