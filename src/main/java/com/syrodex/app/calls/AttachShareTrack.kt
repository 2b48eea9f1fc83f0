package com.syrodex.app.calls

/** Pose la piste du partage d'écran sur la connexion de ce pair. */
internal suspend fun attachShareTrack(peer: CallCore.Peer, screen: ScreenMedia) {
    // Replaces whatever video track this connection was sending with the screen track.
    peer.pc.setVideoTrack(screen.track)
}
