package com.syrodex.app.calls

import org.json.JSONObject

/**
 * What a peer connection reports up to the call engine: its own ICE candidates,
 * negotiation-needed, and the connection state.
 */
interface PeerListener {
    /**
     * Each locally gathered candidate, as JSON, to be relayed to the remote peer.
     */
    fun onIceCandidate(candidate: JSONObject)
    /**
     * The connection state, reported by name.
     */
    fun onConnectionState(state: String)
    fun onNegotiationNeeded()

    /** End-to-end media encryption failed. */
    fun onE2eFailure()

    /** Remote media has arrived. */
    fun onRemoteMedia()

    /** ICE gathering-state hook. Default no-op. */
    fun onIceGathering(state: String) {}

    /** Frame-cryption state hook. Default no-op. */
    fun onFrameCryption(state: String) {}
}
