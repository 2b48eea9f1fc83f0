package com.syrodex.app.calls

/** Remet la piste caméra sur la connexion de ce pair. */
internal suspend fun restoreCameraTrack(peer: CallCore.Peer, feed: VideoFeed) {
    // Undoes attachShareTrack by making the camera feed the video track again.
    peer.pc.setVideoTrack(feed)
}
