package com.syrodex.app.calls

/** Sets the screen-capture video track on the peer. */
internal suspend fun attachScreenTrack(peer: RtcPeer, media: ScreenMedia) {
    // Suspends until the peer takes the track; any failure reaches the caller.
    peer.setVideoTrack(media.track)
}
