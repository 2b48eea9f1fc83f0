package com.syrodex.app.calls

import org.json.JSONObject

/**
 * A WebRTC peer connection driven by the call engine: offer / answer / ICE,
 * and the local video track via [setVideoTrack].
 */
interface RtcPeer {
    /**
     * Returns the description only; applying it is a separate setLocalDescription call.
     */
    suspend fun createOffer(): Sdp
    suspend fun createAnswer(): Sdp
    suspend fun setLocalDescription(desc: Sdp)
    suspend fun setRemoteDescription(desc: Sdp)
    suspend fun addIceCandidate(candidate: JSONObject)
    fun close()
    /** Sets the local video track sent to the peer. */
    suspend fun setVideoTrack(track: VideoFeed?)

    /** Current signalling state name. */
    val signalingState: String

    /** Whether a remote description has been applied. */
    val hasRemoteDescription: Boolean

    val localDescription: Sdp?

    /** True when remote video is currently flowing. */
    val remoteVideoFlowing: Boolean

    /** Defaults to [remoteVideoFlowing]. */
    val remoteVideoLive: Boolean get() = remoteVideoFlowing

    /** Swap the ICE servers mid-life. */
    @Throws(CallError::class)
    fun updateIceServers(servers: List<IceServerSpec>)

    /** ICE restart: passes the servers, if any, to updateIceServers(). */
    @Throws(CallError::class)
    fun restartIce(servers: List<IceServerSpec>?) {
        if (servers != null) updateIceServers(servers)
    }

    fun preferCodecs()

    /** Audio statistics; default null. */
    suspend fun audioStats(): AudioStats? = null
}
