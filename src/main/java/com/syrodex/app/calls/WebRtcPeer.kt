/*
 * Wraps a WebRTC PeerConnection behind the RtcPeer interface and adds end-to-end frame protection:
 * local senders are handed to FrameE2eV2 when they are added or reused, and receivers are handed
 * to it when a remote track appears and after each description is applied. The connection and its
 * configuration arrive through attach, and every operation that goes through conn() throws once
 * close has run. Offer/answer, description and ICE calls turn the library's callback observers
 * into suspending functions. The Observer forwards state changes to the PeerListener as lowercase
 * strings, while a VideoSink on the remote video track timestamps incoming frames to derive the
 * flowing and live properties.
 */
package com.syrodex.app.calls

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.AddIceObserver
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.RtpCapabilities
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Implémentation WebRTC d'un [RtcPeer] avec chiffrement E2E des frames.
 *
 * - on chiffre TOUJOURS l'émission (chaque sender local passe par [FrameE2eV2.protectSender]) ;
 * - on déchiffre ce qui est REÇU, un décrypteur par récepteur ([FrameE2eV2.protectReceiver]).
 *
 * Cycle de négociation :
 * - les tracks locaux sont chiffrés dès leur ajout, avant offre/réponse ;
 * - les récepteurs sont (re)protégés après chaque `setLocalDescription` /
 *   `setRemoteDescription` ;
 * - le codec vidéo est verrouillé à VP8 (plus ses codecs auxiliaires), voir [preferCodecs].
 *
 * [lastRemoteFrame] est une OBSERVATION (époque ms du dernier frame, 0 = aucun).
 */
class WebRtcPeer(
    private val factory: PeerConnectionFactory,
    private val e2e: FrameE2eV2,
    private val streamId: String,
    private val listener: PeerListener,
    private val log: (String) -> Unit,
) : RtcPeer {

    /**
     * Kept so updateIceServers and restartIce can modify and reapply it; close sets it to null,
     * after which both calls throw "closed".
     */
    private var config: PeerConnection.RTCConfiguration? = null
    /**
     * Volatile so a connection set by attach is visible to accessors called from other threads.
     */
    @Volatile private var pc: PeerConnection? = null
    /**
     * One-way flag set only by close; callbacks and accessors check it so nothing reaches the
     * listener or the connection after shutdown.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Guards both id sets so a sender or receiver is handed to e2e at most once, even when
     * observer callbacks and negotiation coroutines request protection at the same time.
     */
    private val lock = Any()
    /**
     * Ids of senders and receivers already protected; they are never cleared while the object
     * lives.
     */
    private val protectedSenders = HashSet<String>()
    private val protectedReceivers = HashSet<String>()
    /**
     * Sender created for local video by addLocal(video = true) or setVideoTrack; later
     * setVideoTrack calls swap its track instead of adding another sender.
     */
    private var videoSender: RtpSender? = null
    /**
     * Set when setVideoTrack reuses an existing receiving video transceiver; later calls look that
     * sender up again by this id.
     */
    private var videoSenderId: String? = null

    // Observation de l'arrivée média : le premier frame reçu sur une nouvelle piste
    // distante remonte `onRemoteMedia`.
    @Volatile private var remoteVideo: VideoTrack? = null
    /**
     * Display sink kept here so onRemoteTrack can move it onto a replacement remote track.
     */
    @Volatile private var remoteSink: VideoSink? = null
    /**
     * Epoch milliseconds of the last remote frame; 0 means no frame since the current remote track
     * was attached.
     */
    @Volatile private var lastRemoteFrame: Long = 0L

    /**
     * Runs for each remote frame; only the first frame after a reset to 0 calls onRemoteMedia, and
     * later frames just refresh the timestamp.
     */
    private val frameWatch = VideoSink {
        val fresh = lastRemoteFrame == 0L
        lastRemoteFrame = System.currentTimeMillis()
        if (fresh) listener.onRemoteMedia()
    }

    // Callbacks sur des threads internes WebRTC ; ignorés une fois la connexion fermée.
    val observer: PeerConnection.Observer = object : PeerConnection.Observer {
        // Null states and states arriving after close are dropped; the others map to the lowercase
        // gathering names.
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            if (state == null || closed.get()) return
            listener.onIceGathering(
                when (state) {
                    PeerConnection.IceGatheringState.NEW -> "new"
                    PeerConnection.IceGatheringState.GATHERING -> "gathering"
                    PeerConnection.IceGatheringState.COMPLETE -> "complete"
                },
            )
        }

        // Serialises the candidate with the keys candidate, sdpMid (JSON null when absent) and
        // sdpMLineIndex, which are the same keys addIceCandidate reads back.
        override fun onIceCandidate(candidate: IceCandidate?) {
            if (candidate == null || closed.get()) return
            val json = JSONObject()
            json.put("candidate", candidate.sdp)
            json.put("sdpMid", candidate.sdpMid ?: JSONObject.NULL)
            json.put("sdpMLineIndex", candidate.sdpMLineIndex)
            listener.onIceCandidate(json)
        }

        override fun onRenegotiationNeeded() {
            if (!closed.get()) listener.onNegotiationNeeded()
        }

        // Maps each library state to the lowercase connection-state names the listener expects.
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
            if (state == null || closed.get()) return
            listener.onConnectionState(
                when (state) {
                    PeerConnection.PeerConnectionState.NEW -> "new"
                    PeerConnection.PeerConnectionState.CONNECTING -> "connecting"
                    PeerConnection.PeerConnectionState.CONNECTED -> "connected"
                    PeerConnection.PeerConnectionState.DISCONNECTED -> "disconnected"
                    PeerConnection.PeerConnectionState.FAILED -> "failed"
                    PeerConnection.PeerConnectionState.CLOSED -> "closed"
                },
            )
        }

        // onTrack and onAddTrack both route here; a receiver reported by both is protected only
        // once thanks to the id set.
        override fun onTrack(transceiver: RtpTransceiver?) {
            onRemoteTrack(transceiver?.receiver)
        }

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            onRemoteTrack(receiver)
        }

        // Stream, data-channel, ICE-connection and signaling events are not forwarded to the
        // listener.
        override fun onAddStream(stream: MediaStream?) {}

        override fun onDataChannel(channel: DataChannel?) {}

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}

        override fun onRemoveStream(stream: MediaStream?) {}

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    }

    /**
     * Must run before any method that goes through conn(); until then those methods throw
     * "closed".
     */
    fun attach(pc: PeerConnection, config: PeerConnection.RTCConfiguration) {
        this.pc = pc
        this.config = config
    }

    /**
     * Returns the attached connection, or throws CallError("closed") when none is attached or
     * close has run.
     */
    private fun conn(): PeerConnection =
        pc?.takeIf { !closed.get() } ?: throw CallError("closed", "connexion fermée")

    /**
     * Protection is recorded only after e2e.protectSender returns, so if it throws the error
     * propagates and a later call tries again.
     */
    private fun protectSender(sender: RtpSender) {
        synchronized(lock) {
            val id = sender.id()
            if (!protectedSenders.contains(id)) {
                e2e.protectSender(sender)
                protectedSenders.add(id)
            }
        }
    }

    /**
     * Returns true when the receiver was already protected or protection succeeds; on failure it
     * logs the CallError code or the exception class name and returns false without recording the
     * id.
     */
    private fun protectReceiver(receiver: RtpReceiver): Boolean = synchronized(lock) {
        val id = receiver.id()
        if (protectedReceivers.contains(id)) return true
        return try {
            e2e.protectReceiver(receiver)
            protectedReceivers.add(id)
            true
        } catch (e: Throwable) {
            log("[calls] déchiffrement ${(e as? CallError)?.code ?: e.javaClass.simpleName}")
            false
        }
    }

    /**
     * If protecting the new sender throws, the sender's track is cleared and the sender removed
     * from the connection before the error is rethrown; cleanup errors are ignored.
     */
    private fun addProtected(p: PeerConnection, track: MediaStreamTrack): RtpSender {
        val sender = p.addTrack(track, listOf(streamId))
            ?: throw CallError("failed", "addTrack")
        try {
            protectSender(sender)
        } catch (e: Throwable) {
            try { sender.setTrack(null, false) } catch (_: Throwable) {}
            try { p.removeTrack(sender) } catch (_: Throwable) {}
            throw e
        }
        return sender
    }

    /**
     * With video = true the sender is remembered so setVideoTrack can replace its track later.
     */
    fun addLocal(track: MediaStreamTrack, video: Boolean = false) {
        val sender = addProtected(conn(), track)
        if (video) videoSender = sender
    }

    /**
     * Adds a receive-only video transceiver, then applies the VP8 preference so it is covered as
     * well.
     */
    fun addReceiveOnlyVideo() {
        conn().addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        ) ?: throw CallError("failed", "addTransceiver")
        preferCodecs()
    }

    /**
     * Skips stopped transceivers and keeps going after a failure so the remaining receivers still
     * get protected; returns false if any one failed.
     */
    private fun protectAllReceivers(p: PeerConnection): Boolean {
        var ok = true
        for (trc in p.transceivers) {
            if (trc.isStopped) continue
            val rcv = trc.receiver ?: continue
            if (!protectReceiver(rcv)) ok = false
        }
        return ok
    }

    /**
     * A receiver that cannot be protected reports an E2E failure and gets no sinks. A video track
     * whose id differs from the current one takes over frameWatch and the display sink and resets
     * lastRemoteFrame; the same id leaves everything attached. Each protected track ends with
     * onRemoteMedia.
     */
    private fun onRemoteTrack(receiver: RtpReceiver?) {
        if (closed.get()) return
        if (receiver == null) return
        if (!protectReceiver(receiver)) {
            listener.onE2eFailure()
            return
        }
        val track = receiver.track()
        if (track is VideoTrack) {
            // Identité par id() : lastRemoteFrame ne revient à 0 que sur une nouvelle piste.
            val vt = track
            // id() on a released track may throw; runCatching then yields null, so the incoming
            // track counts as new.
            val currentId = remoteVideo?.let { runCatching { it.id() }.getOrNull() }
            if (vt.id() != currentId) {
                remoteVideo?.let { old ->
                    runCatching { old.removeSink(frameWatch) }
                    remoteSink?.let { runCatching { old.removeSink(it) } }
                }
                remoteVideo = vt
                lastRemoteFrame = 0L
                runCatching {
                    vt.addSink(frameWatch)
                    remoteSink?.let { vt.addSink(it) }
                }
            }
        }
        listener.onRemoteMedia()
    }

    /**
     * Sinks are compared by identity, so passing the current sink does nothing. The old sink is
     * removed from the current remote track, and the new one is added only when a track exists and
     * the peer is open; otherwise onRemoteTrack attaches it once a track arrives.
     */
    fun setRemoteSink(sink: VideoSink?) {
        if (sink === remoteSink) return
        val vt = remoteVideo
        remoteSink?.let { old -> vt?.let { runCatching { it.removeSink(old) } } }
        remoteSink = sink
        if (sink != null && vt != null && !closed.get()) {
            runCatching { vt.addSink(sink) }
        }
    }

    /**
     * No connection, a closed peer and the library CLOSED state all read as "closed".
     */
    override val signalingState: String
        get() = when (pc?.takeIf { !closed.get() }?.signalingState()) {
            PeerConnection.SignalingState.STABLE -> "stable"
            PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> "have-local-offer"
            PeerConnection.SignalingState.HAVE_REMOTE_OFFER -> "have-remote-offer"
            PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER -> "have-local-pranswer"
            PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER -> "have-remote-pranswer"
            else -> "closed"
        }

    override val hasRemoteDescription: Boolean
        get() = !closed.get() && pc?.remoteDescription != null

    /**
     * Converts the library description into an Sdp with its canonical type string, such as "offer"
     * or "answer".
     */
    override val localDescription: Sdp?
        get() {
            if (closed.get()) return null
            val d = pc?.localDescription ?: return null
            return Sdp(d.type.canonicalForm(), d.description)
        }

    // Flux qui tourne encore : piste LIVE et un frame reçu dans les dernières 2,5 s.
    override val remoteVideoFlowing: Boolean
        get() {
            val vt = remoteVideo ?: return false
            if (closed.get() || lastRemoteFrame == 0L) return false
            return runCatching {
                vt.state() == MediaStreamTrack.State.LIVE &&
                    System.currentTimeMillis() - lastRemoteFrame < 2500L
            }.getOrDefault(false)
        }

    // Vivant au sens piste : état LIVE de la piste distante, sans exiger de frame récent.
    override val remoteVideoLive: Boolean
        get() {
            val vt = remoteVideo ?: return false
            if (closed.get()) return false
            return runCatching { vt.state() == MediaStreamTrack.State.LIVE }
                .getOrDefault(false)
        }

    /**
     * Only the create callbacks resume the coroutine; a null description fails with "sdp", and
     * conn() throwing inside the block fails the call the same way.
     */
    private suspend fun create(offer: Boolean): Sdp = suspendCancellableCoroutine { cont ->
        val obs = object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {
                if (desc == null) {
                    cont.resumeWithException(CallError("sdp", "description vide"))
                    return
                }
                cont.resume(Sdp(desc.type.canonicalForm(), desc.description))
            }

            override fun onCreateFailure(err: String?) {
                cont.resumeWithException(CallError("sdp", err ?: "sdp"))
            }

            override fun onSetSuccess() {}

            override fun onSetFailure(err: String?) {}
        }
        val p = conn()
        if (offer) p.createOffer(obs, MediaConstraints()) else p.createAnswer(obs, MediaConstraints())
    }

    /**
     * Same bridge for applying descriptions; here only the set callbacks resume the coroutine.
     */
    private suspend fun set(local: Boolean, desc: SessionDescription) {
        return suspendCancellableCoroutine { cont ->
            val obs = object : SdpObserver {
                override fun onSetSuccess() {
                    cont.resume(Unit)
                }

                override fun onSetFailure(err: String?) {
                    cont.resumeWithException(CallError("sdp", err ?: "sdp"))
                }

                override fun onCreateSuccess(desc: SessionDescription?) {}

                override fun onCreateFailure(err: String?) {}
            }
            val p = conn()
            if (local) p.setLocalDescription(obs, desc) else p.setRemoteDescription(obs, desc)
        }
    }

    private fun typeOf(t: String) = SessionDescription.Type.fromCanonicalForm(t)

    override suspend fun createOffer() = create(true)
    override suspend fun createAnswer() = create(false)

    /**
     * Receivers created by the local description are protected afterwards; the boolean result is
     * not acted on here, whereas setRemoteDescription reports a failure to the listener.
     */
    override suspend fun setLocalDescription(desc: Sdp) {
        set(true, SessionDescription(typeOf(desc.type), desc.sdp))
        protectAllReceivers(conn())
    }

    /**
     * When a remote offer arrives while a local offer is pending, the local offer is rolled back
     * first; a rollback error is ignored and the remote offer is still applied.
     */
    override suspend fun setRemoteDescription(desc: Sdp) {
        val p = conn()
        if (desc.type == "offer" &&
            p.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER
        ) {
            try {
                set(true, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
            } catch (_: CallError) {
            }
        }
        set(false, SessionDescription(typeOf(desc.type), desc.sdp))
        // A protection failure is reported to the listener, but the call does not throw and the
        // description stays applied.
        if (!protectAllReceivers(conn())) {
            listener.onE2eFailure()
        }
    }

    /**
     * A missing or empty candidate string returns without touching the connection; a missing
     * sdpMid becomes "" and a missing sdpMLineIndex becomes 0.
     */
    override suspend fun addIceCandidate(candidate: JSONObject) {
        val cand = candidate.opt("candidate") as? String ?: return
        if (cand.isEmpty()) return
        val mid = candidate.opt("sdpMid") as? String
        val index = (candidate.opt("sdpMLineIndex") as? Number)?.toInt() ?: 0
        return suspendCancellableCoroutine { cont ->
            conn().addIceCandidate(
                IceCandidate(mid ?: "", index, cand),
                object : AddIceObserver {
                    override fun onAddSuccess() {
                        cont.resume(Unit)
                    }

                    override fun onAddFailure(err: String?) {
                        cont.resumeWithException(CallError("ice", err ?: "ice"))
                    }
                },
            )
        }
    }

    /**
     * Tries in order: replace the track on the remembered sender, then on the sender found by the
     * saved id, then (only for a non-null track) reuse a live video transceiver that already
     * receives a track, and finally add a new protected sender. A null track with no known sender
     * does nothing.
     */
    override suspend fun setVideoTrack(track: VideoFeed?) {
        val p = conn()
        val vt = (track as? WebRtcVideo)?.track
        videoSender?.let { sender ->
            sender.setTrack(vt, false)
            return
        }
        videoSenderId?.let { sid ->
            (p.transceivers.firstOrNull { !it.isStopped && it.sender?.id() == sid }
                ?.sender)?.let { sender ->
                sender.setTrack(vt, false)
                return
            }
        }
        if (vt == null) return
        val reuse = p.transceivers.firstOrNull {
            !it.isStopped &&
                it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO &&
                it.receiver?.track() != null
        }
        if (reuse != null) {
            protectSender(reuse.sender)
            reuse.sender.setTrack(vt, false)
            // RECV_ONLY becomes SEND_RECV and INACTIVE becomes SEND_ONLY; directions that already
            // send are left unchanged.
            when (reuse.direction) {
                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY ->
                    reuse.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                RtpTransceiver.RtpTransceiverDirection.INACTIVE ->
                    reuse.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
                else -> {}
            }
            videoSenderId = reuse.sender.id()
        } else {
            videoSender = addProtected(p, vt)
            preferCodecs()
        }
    }

    /**
     * Puts every VP8 entry first, followed by the auxiliary formats, and drops all other codecs,
     * so video transceivers negotiate VP8 only. Example: [VP8, VP9, H264, rtx, red] becomes [VP8,
     * rtx, red]. Without VP8 nothing changes; per-transceiver errors are ignored and any other
     * error is logged.
     */
    override fun preferCodecs() {
        val p = pc ?: return
        if (closed.get()) return
        try {
            val cap = factory.getRtpReceiverCapabilities(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            ) ?: return
            val codecs = cap.codecs ?: return
            val vp8 = codecs.filter { mimeOf(it) == "video/vp8" }
            if (vp8.isEmpty()) return
            val ordered = vp8 + codecs.filter { mimeOf(it) in AUX }
            for (trc in p.transceivers) {
                if (trc.isStopped) continue
                if (trc.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue
                runCatching { trc.setCodecPreferences(ordered) }
            }
        } catch (e: Throwable) {
            log("[calls] codecs ${e.message}")
        }
    }

    /**
     * Falls back to "video/" plus the codec name when mimeType is null, and lowercases the result
     * so comparisons ignore case.
     */
    private fun mimeOf(c: RtpCapabilities.CodecCapability): String =
        (c.mimeType ?: "video/${c.name ?: ""}").lowercase()

    /**
     * Replaces the ICE servers and forces relay-only transport; throws if the configuration is
     * gone or setConfiguration returns false.
     */
    override fun updateIceServers(servers: List<IceServerSpec>) {
        val p = conn()
        val cfg = config ?: throw CallError("closed", "connexion fermée")
        cfg.iceServers = iceServersOf(servers)
        cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY
        if (!p.setConfiguration(cfg)) throw CallError("ice", "setConfiguration refusée")
    }

    /**
     * With servers given, it applies the same relay-only configuration update first, then asks the
     * connection for an ICE restart, which takes effect through the next offer.
     */
    override fun restartIce(servers: List<IceServerSpec>?) {
        val p = conn()
        if (servers != null) {
            val cfg = config ?: throw CallError("closed", "connexion fermée")
            cfg.iceServers = iceServersOf(servers)
            cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY
            if (!p.setConfiguration(cfg)) throw CallError("ice", "setConfiguration refusée")
        }
        p.restartIce()
    }

    /**
     * Returns null when no connection is attached, the peer is closed, or getStats throws.
     * Otherwise it keeps the first audio inbound-rtp entry as the received level and the first
     * audio media-source entry as the sent level.
     */
    override suspend fun audioStats(): AudioStats? {
        val p = pc ?: return null
        if (closed.get()) return null
        val report = suspendCancellableCoroutine<RTCStatsReport?> { cont ->
            try {
                p.getStats(object : RTCStatsCollectorCallback {
                    override fun onStatsDelivered(report: RTCStatsReport?) {
                        // The isActive check keeps the continuation from being resumed a second
                        // time.
                        if (cont.isActive) cont.resume(report)
                    }
                })
            } catch (_: Throwable) {
                if (cont.isActive) cont.resume(null)
            }
        } ?: return null
        var recv: AudioLevel? = null
        var send: AudioLevel? = null
        for (s in report.statsMap.values) {
            val m = s.members ?: continue
            if (m["kind"] != "audio") continue
            when (s.type) {
                "inbound-rtp" -> if (recv == null) recv = levelOf(m)
                "media-source" -> if (send == null) send = levelOf(m)
            }
        }
        return AudioStats(recv, send)
    }

    /**
     * Both cumulative counters are required, or the result is null; a missing instantaneous
     * audioLevel defaults to 0.0.
     */
    private fun levelOf(m: Map<String, Any?>): AudioLevel? {
        val energy = (m["totalAudioEnergy"] as? Number)?.toDouble() ?: return null
        val dur = (m["totalSamplesDuration"] as? Number)?.toDouble() ?: return null
        val lvl = (m["audioLevel"] as? Number)?.toDouble() ?: 0.0
        return AudioLevel(energy, dur, lvl)
    }

    /**
     * compareAndSet lets only the first call proceed. Sinks are detached, the connection is
     * closed, the E2E state is disposed, and only then is the connection disposed.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        val p = pc
        remoteVideo?.let { vt ->
            runCatching { vt.removeSink(frameWatch) }
            remoteSink?.let { runCatching { vt.removeSink(it) } }
        }
        remoteVideo = null
        remoteSink = null
        runCatching { p?.close() }
        e2e.dispose()
        runCatching { p?.dispose() }
        config = null
    }

    companion object {
        /**
         * Retransmission, redundancy and FEC formats kept next to VP8 in the codec preference
         * list.
         */
        private val AUX = setOf("video/rtx", "video/red", "video/ulpfec", "video/flexfec-03")
    }
}
