package com.syrodex.app.calls

/** Applies [offer] as the peer's local description. */
internal suspend fun applyLocalOffer(peer: RtcPeer, offer: Sdp) {
    // Under WebRTC rules, the offer must come from this peer's own createOffer.
    peer.setLocalDescription(offer)
}
