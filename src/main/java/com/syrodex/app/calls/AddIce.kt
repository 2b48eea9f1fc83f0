package com.syrodex.app.calls

import org.json.JSONObject

// Applique un candidat ICE distant à la connexion du pair.
internal suspend fun addIce(peer: CallCore.Peer, cand: JSONObject) {
        // Applies the remote candidate from the signalling JSON to this peer's own connection.
        peer.pc.addIceCandidate(cand)
    }
