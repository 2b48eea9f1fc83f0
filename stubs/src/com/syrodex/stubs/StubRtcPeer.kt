/*
 * Stand-in for a native WebRTC peer connection (the media engine can't load here). It writes SDP
 * descriptions naming itself and a fingerprint of the call's frame key, gathers one relay candidate
 * per TURN server when its local description is set, and reports "connecting" then "connected" to
 * the listeners of both ends once each end has both descriptions and a candidate from the other.
 * A remote side with another frame key gets "decryptionFailed". Audio stats come from its own
 * media and from the remote peer's media (found by the id in the remote description). Not part of
 * the app.
 */
package com.syrodex.stubs

import com.syrodex.app.calls.AudioStats
import com.syrodex.app.calls.CallError
import com.syrodex.app.calls.IceServerSpec
import com.syrodex.app.calls.PeerListener
import com.syrodex.app.calls.RtcPeer
import com.syrodex.app.calls.Sdp
import com.syrodex.app.calls.VideoFeed
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class StubRtcPeer(
    private var servers: List<IceServerSpec>,
    key: ByteArray,
    val media: StubLocalMedia,
    private val listener: PeerListener,
) : RtcPeer {
    val id: String = UUID.randomUUID().toString()
    private val fingerprint = MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02x".format(it) }

    @Volatile var videoTrack: VideoFeed? = media.camera
        private set
    @Volatile var closed = false
        private set
    @Volatile var state = "new"
        private set

    override var localDescription: Sdp? = null
        private set
    private var remote: Sdp? = null
    private var gathered = false
    private var remoteCandidates = 0
    /** ICE generation, written as a=ice-ufrag: a new one on the far side restarts ICE here too. */
    private var ufrag = 1

    init { peers[id] = this }

    override val signalingState: String
        get() = when {
            closed -> "closed"
            localDescription?.type == "offer" && remote == null -> "have-local-offer"
            remote?.type == "offer" && localDescription?.type != "answer" -> "have-remote-offer"
            else -> "stable"
        }

    override val hasRemoteDescription: Boolean get() = remote != null

    /** The remote peer's camera is on. */
    override val remoteVideoFlowing: Boolean
        get() = state == "connected" && (remotePeer()?.videoTrack as? StubVideoFeed)?.enabled == true

    private fun describe(type: String): Sdp = Sdp(type, buildString {
        append("v=0\r\no=stub $id\r\ns=$type\r\na=ice-ufrag:$ufrag\r\na=fingerprint:$fingerprint\r\nm=audio\r\n")
        if (videoTrack != null) append("m=video\r\n")
    })

    private fun field(sdp: String, prefix: String): String? =
        sdp.lineSequence().firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.trim()

    private fun remotePeer(): StubRtcPeer? = remote?.let { field(it.sdp, "o=stub ") }?.let { peers[it] }

    private fun open() { if (closed) throw CallError("closed", "connexion fermée") }

    override suspend fun createOffer(): Sdp { open(); return describe("offer") }

    override suspend fun createAnswer(): Sdp {
        open()
        if (remote?.type != "offer") throw CallError("sdp", "no remote offer")
        return describe("answer")
    }

    override suspend fun setLocalDescription(desc: Sdp) {
        open()
        localDescription = desc
        if (!gathered) {
            gathered = true
            listener.onIceGathering("gathering")
            val hosts = servers.flatMap { it.urls }.map { it.substringAfter(':').substringBefore('?').substringBefore(':') }
            (hosts.ifEmpty { listOf("relay.invalid") }).forEachIndexed { i, host ->
                listener.onIceCandidate(JSONObject()
                    .put("candidate", "candidate:${i + 1} 1 udp 16777215 $host ${50000 + i} typ relay raddr 0.0.0.0 rport 0")
                    .put("sdpMid", "0").put("sdpMLineIndex", 0))
            }
            listener.onIceGathering("complete")
        }
        check()
    }

    override suspend fun setRemoteDescription(desc: Sdp) {
        open()
        if (desc.type == "answer" && localDescription?.type != "offer") throw CallError("sdp", "no local offer")
        val restarted = remote != null && field(remote!!.sdp, "a=ice-ufrag:") != field(desc.sdp, "a=ice-ufrag:")
        remote = desc
        if (restarted) { gathered = false; remoteCandidates = 0; if (state == "connected") state = "disconnected" }
        if (field(desc.sdp, "a=fingerprint:") != fingerprint) listener.onFrameCryption("decryptionFailed")
        check()
    }

    override suspend fun addIceCandidate(candidate: JSONObject) {
        open()
        if (remote == null) throw CallError("ice", "no remote description")
        if (!candidate.optString("candidate").startsWith("candidate:")) throw CallError("ice", "bad candidate")
        remoteCandidates++
        check()
    }

    private fun ready(): Boolean =
        !closed && localDescription != null && remote != null && gathered && remoteCandidates > 0

    /** Connects both ends once each has both descriptions and a candidate from the other. */
    private fun check() {
        val far = remotePeer() ?: return
        if (state == "connected" || !ready() || !far.ready() || far.remotePeer() !== this) return
        connect()
        far.connect()
    }

    private fun connect() {
        if (state == "connected") return
        state = "connecting"
        listener.onConnectionState("connecting")
        state = "connected"
        listener.onConnectionState("connected")
        listener.onRemoteMedia()
    }

    override fun close() {
        closed = true
        state = "closed"
        peers.remove(id)
    }

    override suspend fun setVideoTrack(track: VideoFeed?) { open(); videoTrack = track }

    override fun updateIceServers(servers: List<IceServerSpec>) { open(); this.servers = servers }

    /** ICE restart: the link drops until candidates are exchanged again after a new offer. */
    override fun restartIce(servers: List<IceServerSpec>?) {
        super.restartIce(servers)
        ufrag++
        gathered = false
        remoteCandidates = 0
        state = "disconnected"
        listener.onNegotiationNeeded()
    }

    override fun preferCodecs() {}

    override suspend fun audioStats(): AudioStats? {
        if (closed) return null
        val far = remotePeer()?.takeIf { state == "connected" }
        return AudioStats(far?.media?.level(), media.level())
    }

    companion object {
        private val peers = ConcurrentHashMap<String, StubRtcPeer>()
    }
}
