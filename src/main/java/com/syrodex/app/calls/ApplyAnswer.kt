package com.syrodex.app.calls

/** Applies the callee SDP answer to the initiator's peer. */
internal suspend fun applyAnswer(peer: CallCore.Peer, sdp: String) {
    // Under WebRTC rules, an answer applies only after this peer's local offer is set.
    peer.pc.setRemoteDescription(Sdp("answer", sdp))
}
