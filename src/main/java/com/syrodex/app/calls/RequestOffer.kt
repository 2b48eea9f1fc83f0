package com.syrodex.app.calls

/** Creates an SDP offer on [peer]. */
internal suspend fun requestOffer(peer: RtcPeer): Sdp = peer.createOffer()
