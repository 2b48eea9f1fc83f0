/*
 * Runs one current call at a time, either 1:1 or group, and does all of its work on [scope]: each
 * public action and each incoming signal launches there, changes the current Call and its Peers,
 * then calls publish to push CallState, CallView and hook updates. Outgoing signals go through
 * enqueue into outq, and a single pump coroutine sends them one at a time in order; flush waits up
 * to FLUSH_MS for them. Deadlines for the current call live in Call.alarms and share one alarm
 * job, served by scheduleAlarm and catchUp, while announced group calls in bars have their own
 * expiry job. finish is the one teardown path: it marks the call dead, closes peers and media, and
 * sets Ended, then Idle after ENDED_MS. The session counter lets onSignal drop signals that belong
 * to an ended session.
 */
package com.syrodex.app.calls

import android.content.Intent

import com.syrodex.app.contract.CallDeps
import com.syrodex.app.contract.CallParticipant
import com.syrodex.app.contract.CallSpeaking
import com.syrodex.app.contract.CallState
import com.syrodex.app.contract.CallView
import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.OngoingGroupCall
import com.syrodex.app.contract.SignalCtx
import com.syrodex.app.crypto.Codec

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Machine d'état des appels 1:1 et de groupe. Signaux par DM : call.offer / answer / ice / end /
 * mute / cam / screen / ongoing ; par message de groupe : call.invite (et call.end du dernier
 * participant). Tout s'exécute sur [scope] (un seul thread) ; les entrées publiques y postent.
 *
 * Échéances : 40 s sans réponse → "timeout" ; 30 s sans ICE → pair injoignable ; un appel de
 * groupe tient une connexion par membre, 6 participants au plus ("full").
 */
class CallCore(
    internal val deps: CallDeps,
    private val backend: RtcBackend,
    private val scope: CoroutineScope,
    internal val hooks: CallHooks,
    /** Horloge monotone (elapsedRealtime) des échéances. */
    private val clock: () -> Long,
    /** Horloge murale : l'interface affiche maintenant − startedAt. */
    private val wallClock: () -> Long = NowMillis,
    private val newId: () -> String = CodecUuid(Codec),
) {
    /** Le dispatcher de [scope], sans son Job. */
    private val ctx = scope.coroutineContext.minusKey(Job)

    /**
     * Written by publish from the current call and set to Ended by finish; the idle job later
     * resets it to Idle.
     */
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()
    /**
     * Null whenever there is no live call, because finish clears it; onOffer and onInvite read it
     * to get the ring title and status.
     */
    private val _view = MutableStateFlow<CallView?>(null)
    val view: StateFlow<CallView?> = _view.asStateFlow()
    /**
     * With no subscriber, or with the 16-slot buffer full, tryEmit drops the text from this flow,
     * but toast still hands it to hooks.toast.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()
    /**
     * Reset to an empty CallSpeaking by finish; pollSpeaking writes it only when the computed
     * value differs.
     */
    private val _speaking = MutableStateFlow(CallSpeaking())
    val speaking: StateFlow<CallSpeaking> = _speaking.asStateFlow()
    /**
     * Rebuilt from bars only by publishGroupCalls.
     */
    private val _ongoing = MutableStateFlow<Map<String, OngoingGroupCall>>(emptyMap())
    /** Appels de groupe annoncés, par groupe. */
    val ongoingGroupCalls: StateFlow<Map<String, OngoingGroupCall>> = _ongoing.asStateFlow()
    /**
     * Set when a call.ongoing or call.invite names a different callId in the group of our call;
     * begin and finish clear it.
     */
    private val _other = MutableStateFlow<OngoingGroupCall?>(null)
    /** Autre appel du groupe de l'appel en cours. */
    val otherGroupCall: StateFlow<OngoingGroupCall?> = _other.asStateFlow()

    /** Session audio ouverte (médias locaux). */
    @Volatile var active = false
        /**
         * Set to true at the start of openMedia, before the backend returns. It goes back to
         * false, with hooks.mediaClosed, when opening fails or finish runs.
         */
        private set
    /** Numéro de session : les signaux d'une session terminée sont ignorés. */
    @Volatile var session = 0
        /**
         * Bumped only by endSession; onSignal compares a caller's captured number with it before
         * handling.
         */
        private set

    /** L'appel courant. */
    internal var call: Call? = null

    // Alarme unique des échéances de l'appel courant (Call.alarms).
    internal var alarmJob: Job? = null
    /**
     * Deadline the alarm job is armed for, or 0 when there is none, so scheduleAlarm can skip
     * re-arming for the same instant.
     */
    internal var alarmAt = 0L

    // Échéance des barres d'appels de groupe annoncés.
    internal var barsJob: Job? = null
    /**
     * Same role as alarmAt, for the earliest bar expiry.
     */
    internal var barsAt = 0L
    /**
     * Filled by onInvite with an expiry of now + ONGOING_MS. Entries are removed by a group
     * call.end for the same callId, by expiry or leaving the group in publishGroupCalls, and
     * cleared by endSession.
     */
    private val bars = HashMap<String, Pair<OngoingGroupCall, Long>>()   // groupe → (appel, fin)

    // File des signaux sortants, envoyés un à un dans l'ordre.
    internal val outq = ArrayDeque<Outgoing>()
    /**
     * Each send job started by the pump is added here before it starts.
     */
    internal val inflight = ArrayList<Job>()
    /**
     * Non-null while a pump drains outq; the finally block clears it, so the next enqueue starts a
     * fresh pump.
     */
    internal var pumpJob: Job? = null

    /**
     * Launched by openMedia only when backend.audioLevels is true; cancelled by finish.
     */
    private var speakJob: Job? = null
    private val detector = SpeakingDetector()
    /**
     * Moves Ended to Idle after ENDED_MS; begin cancels it so a new call is not overwritten.
     */
    private var idleJob: Job? = null

    /**
     * Every deadline (alarms, bars, repair) is measured on this clock and never on wallClock.
     */
    fun monoNow(): Long = clock()
    /**
     * Wall time, kept apart from the monotonic deadline clock.
     */
    fun now(): Long = wallClock()

    // --- Types -----------------------------------------------------------------------------

    /** Un appel : 1:1 ([peerId]) ou de groupe ([group]). */
    class Call(
        val callId: String,
        val group: String?,
        val peerId: String?,
        var video: Boolean,
        val initiator: Boolean,
        val unknown: Boolean,
        /** Qui a appelé (soi-même pour un appel sortant). */
        val from: String,
    ) {
        /** ringing | calling | connecting | active */
        var state = "ringing"
        /** Identifiant de notre arrivée dans un appel de groupe. */
        var jid: String? = null
        // Last call.invite we sent; probe and rally reuse it as is, with the same jid.
        var invite: JSONObject? = null
        // Set by probe for the announcement currently awaiting an acknowledgement.
        var probe: Probe? = null
        // Counts re-announcements; rallyDue sends at most one.
        var rallies = 0
        // Insertion order is kept, so participants appear in the order their peers were created.
        val peers = LinkedHashMap<String, Peer>()
        // Null until openMedia succeeds and again after finish; several actions refuse to act
        // without it.
        var local: LocalMedia? = null
        var screen: ScreenMedia? = null
        // True while backend.openScreen runs, so a second start request is ignored and the view
        // can show the pending state.
        var sharePending = false
        var muted = false
        var cameraOn = false
        var startedAt = 0L
        // Checked by catchUp and rallyDue: a linked call is not ended with "nobody" and is not
        // re-announced.
        var linked = false
        // Set when the join alarm fires; the call also ends then if nothing has linked.
        var joinExpired = false
        // Set only by finish; handlers test it so that work finishing late on an ended call does
        // nothing.
        var dead = false
        var relayWarned = false
        // Fetched once per call in createPeer, then reused by later peers and by restartIce.
        var servers: List<IceServerSpec>? = null
        /** Offre d'un appel entrant, en attente du décroché. */
        var offer: JSONObject? = null
        /** Échéances par nom (ring, join), en temps monotone. */
        val alarms = HashMap<String, Long>()
        // Filled by markLinked with each peer that has joined.
        val linkedIds = HashSet<String>()
        /** Candidats ICE reçus avant la connexion de leur pair. */
        val early = HashMap<String, MutableList<JSONObject>>()
    }

    /** Un pair de l'appel et sa connexion. */
    class Peer(val id: String, val pc: RtcPeer, val key: ByteArray) {
        /** Complété quand le pair quitte l'appel. */
        val gone = CompletableDeferred<Unit>()
        /**
         * Arrival id taken from the invite or the offer; onInvite compares it to tell a duplicate
         * announcement from a rejoin.
         */
        var jid: String? = null
        /** Ce côté fait les offres. */
        var offerer = false
        /**
         * Set once the offer and answer have been exchanged; established stops the answer timer
         * and may start the ICE timer.
         */
        var established = false
        /**
         * Cleared by linkLost. publish shows a group call with no connected peer as "waiting", and
         * probe runs only then.
         */
        var connected = false
        var live = false
        /**
         * These three timers are all cancelled by closePeer.
         */
        var iceTimer: Job? = null
        var answerTimer: Job? = null
        var repairTimer: Job? = null
        /**
         * Monotonic time of the first loss in the current repair run, or 0 when no repair is
         * running; while it is non-zero, publish shows "Reconnexion…".
         */
        var repairStart = 0L
        var relayCands = 0
        var frameError: String? = null
        var frameWarned = false
        var muted = false
        var camera = false
        var sharing = false
        /**
         * Candidates that arrive after the peer exists but before its remote description is set;
         * flushIce drains them.
         */
        val pendingIce = ArrayList<JSONObject>()
    }

    /** Un signal sortant : DM à [to] ou message au groupe [group] ; [done] dit son envoi. */
    class Outgoing(val to: String?, val group: String?, val payload: JSONObject) {
        /**
         * Completion handle for this signal; the caller that queued it can wait on it.
         */
        val done = CompletableDeferred<Unit>()
    }

    /** Nouvelle annonce (sonde) d'une arrivée dans un appel de groupe. */
    class Probe(val jid: String, val callId: String, val invite: JSONObject) {
        var ackAt = 0L
    }

    /** Création d'un pair en cours. */
    class CreateJob(val deferred: Deferred<Peer?>)

    /** Ce que la connexion d'un pair remonte, rejoué sur le thread des appels. */
    class Events(val c: Call, private val core: CallCore) : PeerListener {
        /**
         * Assigned by createPeer only after backend.createPeer returns, so events raised earlier
         * see current() return null.
         */
        var peer: Peer? = null

        /** Le pair de ces événements, s'il est toujours celui de l'appel courant. */
        fun current(): Peer? = peer?.takeIf { core.isCurrent(c, it) }

        /**
         * Each callback hops onto core.scope and passes this Events to a handler, which can use
         * current() to ignore a replaced peer or an ended call.
         */
        override fun onIceCandidate(candidate: JSONObject) { core.scope.launch { onIceCandidate(this@Events, candidate, core) } }
        override fun onConnectionState(state: String) { core.scope.launch { onConnectionState(this@Events, state, core) } }
        override fun onNegotiationNeeded() { core.scope.launch { onNegotiationNeeded(this@Events, core) } }
        override fun onE2eFailure() { core.scope.launch { onE2eFailure(this@Events, core) } }
        override fun onRemoteMedia() { core.scope.launch { onRemoteMedia(this@Events, core) } }
        override fun onIceGathering(state: String) { core.scope.launch { onIceGathering(this@Events, state, core) } }
        override fun onFrameCryption(state: String) { core.scope.launch { onFrameCryption(this@Events, state, core) } }
    }

    // --- Actions -------------------------------------------------------------------------

    fun startCall(peerId: String, video: Boolean) {
        // canStart refuses when a call is busy or media is not allowed. begin makes the call
        // current before media opens, so the view shows "calling". A failed openMedia has already
        // ended the call, and offerTo then sends a random 32-byte key with the offer.
        scope.launch {
            if (!canStart(video)) return@launch
            val c = Call(newId(), null, peerId, video, initiator = true, unknown = !deps.isContact(peerId), from = deps.myId())
            c.state = "calling"
            begin(c)
            if (!openMedia(c)) return@launch
            hooks.ringback(true)
            offerTo(c, peerId, null)
        }
    }

    /**
     * The ring alarm gives members RING_MS to join; if nobody links by then, catchUp sends
     * call.end "nobody" to the group and ends the call.
     */
    fun startGroupCall(groupId: String, video: Boolean) {
        scope.launch {
            if (!isMember(groupId)) { toast("Vous ne faites plus partie de ce groupe"); return@launch }
            if (!canStart(video)) return@launch
            val c = Call(newId(), groupId, null, video, initiator = true, unknown = false, from = deps.myId())
            c.state = "calling"
            begin(c)
            if (!openMedia(c)) return@launch
            setAlarm(c, "ring", RING_MS)
            announceJoin(c, groupId, ring = true)
        }
    }

    /**
     * Only calls announced in the ongoing map can be joined; an unknown group is ignored.
     */
    fun joinGroupCall(groupId: String) {
        scope.launch {
            val o = _ongoing.value[groupId] ?: return@launch
            join(groupId, o.callId, o.video)
        }
    }

    /** Quitte l'appel en cours pour rejoindre l'autre appel du même groupe. */
    fun joinOtherGroupCall() {
        // The current call is left quietly first, so join starts from a call that has finished.
        scope.launch {
            val o = _other.value ?: return@launch
            leave(quiet = true)
            join(o.groupId, o.callId, o.video)
        }
    }

    fun groupsChanged() {
        scope.launch {
            // Ends the current call if its group has been left, then prunes bars for groups that
            // were left.
            call?.let { reconsider(it) }
            publishGroupCalls()
        }
    }

    fun accept() {
        scope.launch {
            val c = call ?: return@launch
            // Only a live ringing call can be accepted, so a repeated accept after the state has
            // changed is ignored.
            if (c.dead || c.state != "ringing") return@launch
            hooks.stopRing()
            clearAlarm("ring")
            val g = c.group
            // A group invitation is accepted through join, which reuses this ringing Call.
            if (g != null) { join(g, c.callId, c.video); return@launch }
            c.state = "connecting"
            publish()
            if (!openMedia(c)) return@launch
            val offer = c.offer ?: return@launch
            // The caller's key arrives base64-encoded in the stored offer and becomes this peer's
            // key.
            val peer = createPeer(c, c.from, Codec.unb64(offer.optString("key"))) ?: return@launch
            // The remote camera flag starts from the media type announced in the offer.
            peer.camera = offer.optString("media") == "video"
            answer(c, peer, offer.optString("sdp"))
        }
    }

    fun decline() {
        scope.launch {
            val c = call ?: return@launch
            if (c.dead || c.state != "ringing") return@launch
            // Only a 1:1 caller is told "declined"; a group invitation is dropped silently.
            if (c.group == null) sendDm(c.from, payload("t" to "call.end", "callId" to c.callId, "reason" to "declined"))
            finish(quiet = true, reason = "declined")
        }
    }

    fun hangUp() { scope.launch { leave(quiet = false) } }

    fun toggleMute() {
        scope.launch {
            val c = call ?: return@launch
            // Muting needs local media, and the new state is sent to every current peer.
            if (c.dead || c.local == null) return@launch
            c.muted = !c.muted
            c.local?.setAudioEnabled(!c.muted)
            broadcast(c, payload("t" to "call.mute", "callId" to c.callId, "muted" to c.muted))
            publish()
        }
    }

    fun toggleCamera() {
        scope.launch {
            val c = call ?: return@launch
            val local = c.local ?: return@launch
            // The camera cannot be toggled while sharing the screen, which matches
            // cameraToggleEnabled in publish.
            if (c.dead || c.screen != null) return@launch
            if (c.cameraOn) {
                local.setCameraEnabled(false)
                c.cameraOn = false
            } else {
                // An existing camera feed is reused; otherwise one is opened, and a failure is
                // logged and shown as a toast before the action stops.
                val feed = local.camera ?: try {
                    hooks.cameraOpening()
                    backend.openCamera(local) { what -> scope.launch { reportCameraLost(c, what) } }
                } catch (e: CancellationException) { throw e } catch (e: Throwable) {
                    hooks.log("[calls] caméra ${codeOf(e) ?: e.message}")
                    toast("Caméra inaccessible")
                    null
                } ?: return@launch
                // Opening the camera can suspend, so if the call has changed in the meantime the
                // action stops here.
                if (call !== c) return@launch
                local.setCameraEnabled(true)
                c.cameraOn = true
                // Marking the call as video makes mediaOf report "video" in later offers and
                // invites.
                c.video = true
                // The peers are copied first because restoring a track may suspend while peers are
                // added or removed.
                for (peer in c.peers.values.toList()) restoreCameraTrack(peer, feed)
            }
            broadcast(c, payload("t" to "call.cam", "callId" to c.callId, "on" to c.cameraOn))
            publish()
        }
    }

    fun switchCamera() { scope.launch { call?.local?.switchCamera() } }

    /** Partage d'écran avec le résultat du consentement MediaProjection. */
    fun startScreenShare(projectionResult: Intent) {
        scope.launch {
            val c = call ?: return@launch
            // Sharing starts only in an active call with no share running or pending.
            if (c.dead || c.state != "active" || c.screen != null || c.sharePending) return@launch
            c.sharePending = true
            publish()
            // The stop callback reads opened when it runs, so it sees the screen once it has been
            // assigned below.
            var opened: ScreenMedia? = null
            val screen = try {
                backend.openScreen(projectionResult) { scope.launch { stopStaleShare(this@CallCore, c, opened) } }
            } catch (e: CancellationException) { throw e } catch (e: Throwable) {
                hooks.log("[calls] écran ${codeOf(e) ?: e.message}")
                null
            }
            opened = screen
            c.sharePending = false
            if (screen == null) { toast("Partage d'écran impossible"); publish(); return@launch }
            // If the call changed while the screen was opening, the new capture is stopped and not
            // attached.
            if (call !== c) { screen.stop(); return@launch }
            c.screen = screen
            for (peer in c.peers.values.toList()) attachShareTrack(peer, screen)
            broadcast(c, payload("t" to "call.screen", "callId" to c.callId, "on" to true))
            publish()
        }
    }

    fun stopScreenShare() { scope.launch { stopShare() } }

    /** Signal entrant de la session courante. */
    fun onSignal(from: String, payload: JSONObject, ctx: SignalCtx) = onSignal(from, payload, ctx, session)

    /** Signal entrant rattaché à la session [session] : ignoré si elle est terminée. */
    fun onSignal(from: String, payload: JSONObject, ctx: SignalCtx, session: Int) {
        scope.launch {
            // A signal captured under an older session number is dropped.
            if (session != this@CallCore.session) return@launch
            // Handler errors are logged here so that a malformed signal does not escape to the
            // scope.
            try { handle(from, payload, ctx) } catch (e: CancellationException) { throw e } catch (e: Throwable) {
                hooks.log("[calls] signal ${payload.optString("t")} ${codeOf(e) ?: e.message}")
            }
        }
    }

    /** Fin de session : raccroche, vide la file des signaux, oublie les appels annoncés. */
    suspend fun endSession(): Int = withContext(ctx) {
        leave(quiet = true)
        flush()
        bars.clear()
        publishGroupCalls()
        // Pre-increment returns the new number; signals tagged with the old one are dropped from
        // now on.
        ++session
    }

    /**
     * Unlike quit, this does not wait for queued signals.
     */
    fun shutdown() { scope.launch { leave(quiet = true) } }

    /** Fermeture de l'application : raccroche et attend l'envoi des derniers signaux. */
    suspend fun quit() = withContext(ctx) {
        // Leaving first queues the call.end that flush then waits for.
        leave(quiet = true)
        flush()
    }

    fun networkBack() {
        scope.launch {
            // Handles deadlines that passed while the network was down.
            catchUp()
            publishGroupCalls()
            val c = call ?: return@launch
            // Réparations en attente : relancées tout de suite.
            for (peer in c.peers.values.toList()) if (peer.repairStart > 0L && isCurrent(c, peer)) runRepair(c, peer)
            // probe sends only when no peer is connected.
            probe(c)
        }
    }

    fun appForeground() {
        scope.launch {
            // Deadlines and bars may have expired while the app was in the background.
            catchUp()
            publishGroupCalls()
        }
    }

    // --- Signaux entrants --------------------------------------------------------------------

    private suspend fun handle(from: String, p: JSONObject, sc: SignalCtx) {
        // Our own signals echoed back are ignored.
        if (from == deps.myId()) return
        when (p.optString("t")) {
            "call.offer" -> onOffer(from, p)
            "call.answer" -> {
                // An answer is applied only to a peer we already created, which is one we offered
                // to.
                val c = callOf(p) ?: return
                val peer = c.peers[from] ?: return
                applyAnswer(peer, p.optString("sdp"))
                flushIce(c, peer)
                established(c, peer)
            }
            "call.ice" -> {
                val c = callOf(p) ?: return
                val cand = p.optJSONObject("candidate") ?: return
                val peer = c.peers[from]
                // A candidate from an unknown sender goes to early, keyed by sender; a known peer
                // without a remote description buffers it in pendingIce; flushIce later applies
                // both.
                if (peer == null || !peer.pc.hasRemoteDescription) {
                    if (peer != null) peer.pendingIce.add(cand) else c.early.getOrPut(from) { ArrayList() }.add(cand)
                } else addIce(peer, cand)
            }
            "call.end" -> onEnd(from, p, sc)
            "call.mute" -> peerOf(from, p)?.let { it.muted = p.optBoolean("muted"); publish() }
            "call.cam" -> peerOf(from, p)?.let { it.camera = p.optBoolean("on"); publish() }
            "call.screen" -> peerOf(from, p)?.let { it.sharing = p.optBoolean("on"); publish() }
            "call.ongoing" -> {
                // Recorded only when it names another callId in the group of our current call.
                val c = call ?: return
                val g = p.optString("group")
                val id = p.optString("callId")
                if (c.group != g || c.callId == id || id.isEmpty()) return
                _other.value = OngoingGroupCall(g, id, p.optString("media") == "video", p.optInt("n"))
            }
            "call.invite" -> onInvite(from, p, sc)
        }
    }

    private suspend fun onOffer(from: String, p: JSONObject) {
        val callId = p.optString("callId")
        val c = call
        // Same callId on a live call: either a known peer renegotiates or a group member is
        // offering to us.
        if (c != null && !c.dead && c.callId == callId) {
            // Renégociation d'un pair connu.
            c.peers[from]?.let { peer -> answer(c, peer, p.optString("sdp")); return }
            // Appel de groupe rejoint : un membre nous fait une offre.
            if (c.group == null || c.state == "ringing") return
            // The +1 counts ourselves. With 5 peers, 5 + 1 = 6 ≥ 6, so the offer is refused; with
            // 4 peers it is accepted, which reaches 6 participants.
            if (c.peers.size + 1 >= MAX_PARTICIPANTS) {
                sendDm(from, payload("t" to "call.end", "callId" to callId, "reason" to "full"))
                return
            }
            val peer = createPeer(c, from, Codec.unb64(p.optString("key"))) ?: return
            peer.jid = p.optString("jid").ifEmpty { null }
            peer.camera = p.optString("media") == "video"
            answer(c, peer, p.optString("sdp"))
            return
        }
        // A group offer for a callId we do not hold is ignored.
        if (p.has("group")) return
        // Appel 1:1 entrant.
        if (CallBusy.of(_state.value, active) || (c != null && !c.dead)) {
            sendDm(from, payload("t" to "call.end", "callId" to callId, "reason" to "busy"))
            deps.missedQuiet("dm", from)
            return
        }
        val video = p.optString("media") == "video"
        val rc = Call(callId, null, from, video, initiator = false, unknown = !deps.isContact(from), from = from)
        rc.offer = p
        begin(rc)
        setAlarm(rc, "ring", RING_MS)
        // The ring hook needs the view that begin has just published.
        val v = _view.value ?: return
        hooks.ring(v.title, v.status, labelOf(rc, from), video)
    }

    /**
     * A group message ends an announced call; a DM ends our current call or removes one peer.
     */
    private fun onEnd(from: String, p: JSONObject, sc: SignalCtx) {
        val callId = p.optString("callId")
        val reason = p.optString("reason").ifEmpty { null }
        val g = sc.group
        // A group call.end removes that call's bar. It ends our call only while it is still
        // ringing, and counts it as missed.
        if (sc.kind == "gm" && g != null) {
            // Dernier participant parti : l'appel annoncé n'existe plus.
            if (bars[g]?.first?.callId == callId) { bars.remove(g); publishGroupCalls() }
            val c = call ?: return
            if (c.callId == callId && c.state == "ringing") {
                deps.missed("group", g)
                finish(quiet = true, reason = reason)
            }
            return
        }
        val c = callOf(p) ?: return
        if (c.group == null) {
            // A 1:1 end is accepted only from the other party of the call.
            if (from != c.from && from != c.peerId) return
            if (c.state == "ringing") deps.missed("dm", from)
            finish(reason = reason ?: "ended")
            return
        }
        // Groupe : un appel complet ne nous laisse pas entrer.
        if (reason == "full" && c.peers.isEmpty()) { finish(reason = "full"); return }
        if (c.peers.containsKey(from)) dropPeer(from, reason ?: "ended")
    }

    /**
     * Invites count only from attested senders in groups we still belong to. Each one pushes the
     * bar expiry back to now + ONGOING_MS.
     */
    private fun onInvite(from: String, p: JSONObject, sc: SignalCtx) {
        val g = sc.group ?: return
        if (!isMember(g) || !deps.isAttested(g, from)) return
        val callId = p.optString("callId")
        val jid = p.optString("jid")
        if (callId.isEmpty() || jid.isEmpty()) return
        val video = p.optString("media") == "video"
        bars[g] = OngoingGroupCall(g, callId, video, p.optInt("n")) to (monoNow() + ONGOING_MS)
        publishGroupCalls()
        val c = call
        if (c != null && !c.dead) {
            if (c.group != g) return
            // Another call in the same group: its sender learns of ours, and theirs is recorded as
            // the other call.
            if (c.callId != callId) {
                // Un autre appel de ce groupe : on lui signale le nôtre.
                sendDm(from, payload("t" to "call.ongoing", "callId" to c.callId, "group" to g,
                    "media" to mediaOf(c), "n" to c.peers.size + 1))
                _other.value = OngoingGroupCall(g, callId, video, p.optInt("n"))
                return
            }
            // We make no offer while still ringing or before our media is open.
            if (c.state == "ringing" || c.local == null) return
            // Un membre arrive : on lui fait une offre.
            val old = c.peers[from]
            // Same jid means a repeated announcement and is ignored; a different jid means the
            // member rejoined, so the old connection is dropped.
            if (old != null && old.jid == jid) return
            if (old != null) dropPeer(from, "rejoined")
            // Same limit as in onOffer: we plus the existing peers must stay below
            // MAX_PARTICIPANTS.
            if (c.peers.size + 1 >= MAX_PARTICIPANTS) {
                sendDm(from, payload("t" to "call.end", "callId" to callId, "reason" to "full"))
                return
            }
            // We become the offerer, and the member who announced answers.
            offerTo(c, from, jid)
            return
        }
        // Without a current call, only a ringing invite starts a call; otherwise only the bar is
        // updated.
        if (!p.optBoolean("ring")) return
        val rc = Call(callId, g, null, video, initiator = false, unknown = false, from = from)
        begin(rc)
        setAlarm(rc, "ring", RING_MS)
        val v = _view.value ?: return
        hooks.ring(v.title, v.status, labelOf(rc, from), video)
    }

    // --- Connexions ----------------------------------------------------------------------------

    /** Crée un pair dont nous faisons l'offre, puis négocie ([runOffer]). */
    private fun offerTo(c: Call, id: String, jid: String?) {
        // The peer is created asynchronously and runOffer receives the pending creation; offerer =
        // true makes this side the one that restarts ICE.
        val key = Codec.randomBytes(32)
        val job = CreateJob(scope.async { createPeer(c, id, key)?.also { it.offerer = true } })
        scope.launch { runOffer(job, jid, c) }
    }

    private suspend fun createPeer(c: Call, id: String, key: ByteArray): Peer? {
        val media = c.local ?: return null
        // TURN credentials are fetched once per call; a failure is logged and IceServerSpec.of
        // gets null.
        val servers = c.servers ?: IceServerSpec.of(try { deps.turnCreds() } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            hooks.log("[calls] turn ${codeOf(e) ?: e.message}")
            null
        }).also { c.servers = it }
        // The credential fetch can suspend, so the call is checked again before a connection is
        // built.
        if (call !== c || c.dead) return null
        val ev = Events(c, this)
        val pc = try {
            backend.createPeer(servers, key, media, ev, c.video)
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            hooks.log("[calls] pair ${codeOf(e) ?: e.message}")
            if (codeOf(e) == "no_e2e") toast("Chiffrement des trames indisponible")
            // A 1:1 call ends when its only connection cannot be built; a group call goes on
            // without this peer.
            if (c.group == null) finish(reason = if (codeOf(e) == "no_e2e") "no_e2e" else "failed")
            return null
        }
        // A failure to set codec preference is only logged.
        try { pc.preferCodecs() } catch (e: Throwable) { hooks.log("[calls] codecs ${e.message}") }
        val peer = Peer(id, pc, key)
        ev.peer = peer
        // A peer with the same id is closed and replaced, so isCurrent fails for the old object.
        c.peers.remove(id)?.let { closePeer(it) }
        c.peers[id] = peer
        // A share already running is attached to the new connection.
        c.screen?.let { attachScreenTrack(pc, it) }
        publish()
        return peer
    }

    /**
     * Order matters: the remote offer must be set before buffered ICE can be added, and the answer
     * is sent only after it is set locally. If the awaited result is not an Sdp, the method
     * returns without sending.
     */
    private suspend fun answer(c: Call, peer: Peer, sdp: String) {
        try {
            peer.pc.setRemoteOffer(sdp)
            flushIce(c, peer)
            val ans = alive(peer, scope) { acceptOfferIntoAnswer(peer.pc) } as? Sdp ?: return
            peer.pc.setLocalAnswer(ans)
            // Setting the answer can suspend, so the peer is checked again before sending.
            if (!isCurrent(c, peer)) return
            sendDm(peer.id, payload("t" to "call.answer", "callId" to c.callId, "sdp" to ans.sdp))
            established(c, peer)
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            hooks.log("[calls] réponse ${codeOf(e) ?: e.message}")
            // A failed answer drops the peer, which also ends a 1:1 call.
            if (isCurrent(c, peer)) dropPeer(peer.id, "failed")
        }
    }

    /** Offre (ou renégociation) vers [peer]. */
    internal suspend fun negotiate(c: Call, peer: Peer) {
        // Sends the offer with the peer's base64 key, our jid and the group; payload leaves out
        // the null jid and group of a 1:1 call.
        val offer = alive(peer, scope) { requestOffer(peer.pc) } as? Sdp ?: return
        if (!isCurrent(c, peer)) return
        applyLocalOffer(peer.pc, offer)
        sendDm(peer.id, payload("t" to "call.offer", "callId" to c.callId, "sdp" to offer.sdp,
            "media" to mediaOf(c), "key" to Codec.b64(peer.key), "jid" to peer.jid, "group" to c.group))
        // One answer timer per unestablished peer; established cancels it.
        if (!peer.established && peer.answerTimer == null) peer.answerTimer = scope.launch { awaitAnswer(peer, c) }
    }

    /** Offre et réponse échangées : 30 s pour que l'ICE aboutisse. */
    private fun established(c: Call, peer: Peer) {
        // Idempotent: a second answer or offer for an established peer changes nothing.
        if (peer.established) return
        peer.established = true
        peer.answerTimer?.cancel(); peer.answerTimer = null
        // The ICE timer runs only when the peer is not yet connected and no timer is armed.
        if (!peer.connected && peer.iceTimer == null) peer.iceTimer = scope.launch { armIceTimer(peer, c) }
        // The caller stops hearing ringback once the first exchange completes.
        if (c.state == "calling") { c.state = "connecting"; hooks.ringback(false) }
        publish()
    }

    private suspend fun flushIce(c: Call, peer: Peer) {
        // Early candidates are applied before pending ones. A failing candidate is logged and the
        // rest are still applied.
        val list = (c.early.remove(peer.id) ?: emptyList<JSONObject>()) + peer.pendingIce
        peer.pendingIce.clear()
        for (cand in list) try { addIce(peer, cand) } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            hooks.log("[calls] ice ${codeOf(e) ?: e.message}")
        }
    }

    /**
     * Identity checks: the same Call object, still alive, and the map still holding this exact
     * Peer.
     */
    internal fun isCurrent(c: Call, peer: Peer): Boolean = call === c && !c.dead && c.peers[peer.id] === peer

    /** Un pair joint : retenu pour l'appel. */
    internal fun markLinked(c: Call, peerId: String) {
        // For a 1:1 call, the first link also stops ringback.
        c.linkedIds.add(peerId)
        if (c.group == null) hooks.ringback(false)
    }

    /** Lien perdu : réparation (redémarrage ICE), abandonnée après [REPAIR_MAX_MS]. */
    internal fun linkLost(c: Call, peer: Peer, failed: Boolean) {
        // repairStart is kept across repeated losses, so REPAIR_MAX_MS counts from the first one.
        // A failed link is repaired at once; otherwise a 3000 ms grace applies.
        peer.connected = false
        if (peer.repairStart == 0L) peer.repairStart = monoNow()
        val at = monoNow() + if (failed) 0L else REPAIR_GRACE_MS
        peer.repairTimer?.cancel()
        peer.repairTimer = scope.launch { runRepairTimer(at, this@CallCore, peer, c) }
        publish()
    }

    internal fun runRepair(c: Call, peer: Peer) {
        // Gives up once the time since the first loss reaches REPAIR_MAX_MS: a run started at 100
        // 000 ends on any call at 120 000 or later, with "lost".
        if (monoNow() - peer.repairStart >= REPAIR_MAX_MS) {
            sendDm(peer.id, payload("t" to "call.end", "callId" to c.callId, "reason" to "lost"))
            dropPeer(peer.id, "lost")
            return
        }
        // Seul le côté qui offre relance l'ICE ; la renégociation suit (onNegotiationNeeded).
        if (peer.offerer) try { peer.pc.restartIce(c.servers) } catch (e: Throwable) { hooks.log("[calls] ice ${codeOf(e) ?: e.message}") }
        // Each further attempt comes REPAIR_STEP_MS after this one.
        val at = monoNow() + REPAIR_STEP_MS
        peer.repairTimer?.cancel()
        peer.repairTimer = scope.launch { runRepairTimer(at, this@CallCore, peer, c) }
    }

    /**
     * Clearing repairStart removes the "Reconnexion…" label on the next publish.
     */
    internal fun endRepair(peer: Peer) {
        peer.repairStart = 0L
        peer.repairTimer?.cancel(); peer.repairTimer = null
    }

    /** 30 s sans ICE : le pair est injoignable. */
    internal fun unreachable(c: Call, peer: Peer) {
        // The peer is told, then dropped; a 1:1 call ends with it.
        hooks.log("[calls] pair injoignable")
        sendDm(peer.id, payload("t" to "call.end", "callId" to c.callId, "reason" to "unreachable"))
        dropPeer(peer.id, "unreachable")
    }

    /** Retire un pair ; un appel 1:1 se termine avec lui. */
    internal fun dropPeer(id: String, reason: String) {
        // Ignored when there is no call or the id is not a peer.
        val c = call ?: return
        val peer = c.peers.remove(id) ?: return
        closePeer(peer)
        // A 1:1 call ends with its only peer and passes the reason on.
        if (c.group == null) { finish(reason = reason); return }
        publish()
    }

    private fun closePeer(peer: Peer) {
        // Completing gone wakes anything waiting for this peer to leave; closing errors are only
        // logged.
        peer.iceTimer?.cancel(); peer.answerTimer?.cancel(); peer.repairTimer?.cancel()
        peer.gone.complete(Unit)
        try { peer.pc.close() } catch (e: Throwable) { hooks.log("[calls] fermeture ${e.message}") }
    }

    // --- Médias ---------------------------------------------------------------------------

    private suspend fun openMedia(c: Call): Boolean {
        // Set before the backend call so the call counts as active while media is opening.
        active = true
        hooks.mediaOpening(c.video)
        val local = try {
            backend.openMedia(c.video) { what -> scope.launch { reportCameraLost(c, what) } }
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            hooks.log("[calls] média ${codeOf(e) ?: e.message}")
            // If the call is still current, finish resets active. If not, it is reset here along
            // with mediaClosed.
            if (call === c) { toast("Micro ou caméra inaccessible"); finish(quiet = true, reason = "media") }
            else { active = false; hooks.mediaClosed() }
            return false
        }
        // Media that opened for a call that has since changed is stopped. active is reset only
        // when there is no call at all, since a newer call manages its own media.
        if (call !== c || c.dead) { local.stop(); if (call == null) { active = false; hooks.mediaClosed() }; return false }
        c.local = local
        // The camera counts as on only for a video call that actually got a camera feed.
        c.cameraOn = c.video && local.camera != null
        // The poll loop exits on its own when the call ends or changes.
        if (backend.audioLevels) speakJob = scope.launch { pollSpeaking(c) }
        publish()
        return true
    }

    /** Caméra perdue en cours d'appel : coupée et signalée. */
    internal fun cameraLost(c: Call, what: String) {
        // Acts once per loss: a camera that is already off or a call that has changed is ignored.
        if (call !== c || c.dead || !c.cameraOn) return
        hooks.log("[calls] caméra $what")
        toast("Caméra perdue")
        c.cameraOn = false
        c.local?.stopCamera()
        broadcast(c, payload("t" to "call.cam", "callId" to c.callId, "on" to false))
        publish()
    }

    /** Arrête le partage d'écran et remet la caméra (ou rien) sur les connexions. */
    internal suspend fun stopShare() {
        // Without a call or a running share there is nothing to stop.
        val c = call ?: return
        val screen = c.screen ?: return
        c.screen = null
        screen.stop()
        // Falls back to the camera feed only if the camera is on; otherwise the video track is
        // cleared on each connection.
        val feed = c.local?.camera?.takeIf { c.cameraOn }
        for (peer in c.peers.values.toList()) {
            // A failure on one connection is logged and the others still get updated.
            try { if (feed != null) restoreCameraTrack(peer, feed) else peer.pc.setVideoTrack(null) }
            catch (e: CancellationException) { throw e } catch (e: Throwable) { hooks.log("[calls] piste ${e.message}") }
        }
        broadcast(c, payload("t" to "call.screen", "callId" to c.callId, "on" to false))
        publish()
    }

    private suspend fun pollSpeaking(c: Call) {
        // Each round waits POLL, then reads stats from each peer. The local level comes from the
        // first peer that reports one, so with no peers it stays null.
        while (call === c && !c.dead) {
            delay(SpeakingDetector.POLL)
            if (call !== c) return
            val now = monoNow()
            val peers = HashSet<String>()
            var local: AudioLevel? = null
            for (peer in c.peers.values.toList()) {
                val stats = alive(peer, scope) { fetchAudioStats(peer) } as? AudioStats
                if (local == null) local = stats?.local
                if (detector.update(peer.id, stats?.remote, now, peer.muted)) peers.add(peer.id)
            }
            val me = detector.update(SpeakingDetector.ME, local, now, c.muted)
            // The detector forgets peers that have left.
            detector.retain(c.peers.keys + SpeakingDetector.ME)
            val s = CallSpeaking(peers, me)
            if (_speaking.value != s) _speaking.value = s
        }
    }

    // --- Groupe ----------------------------------------------------------------------------

    private suspend fun join(g: String, callId: String, video: Boolean) {
        // A ringing invitation for the same call is reused; otherwise a new Call is begun once
        // canStart allows it.
        val ringing = call?.takeIf { it.callId == callId && it.group == g && it.state == "ringing" && !it.dead }
        if (ringing == null && !canStart(video)) return
        val c = ringing ?: Call(callId, g, null, video, initiator = false, unknown = false, from = deps.myId()).also { begin(it) }
        // The media check applies when accepting an invitation, since a new call already passed it
        // in canStart.
        if (!backend.mediaAllowed(video) && ringing != null) { toast("Micro ou caméra non autorisés"); finish(quiet = true, reason = "media"); return }
        c.state = "connecting"
        publish()
        if (!openMedia(c)) return
        // If nothing links within RING_MS, catchUp ends the call with "nobody".
        setAlarm(c, "join", RING_MS)
        announceJoin(c, g, ring = false)
    }

    /** Annonce notre arrivée au groupe ; les membres présents nous font une offre. */
    private fun announceJoin(c: Call, g: String, ring: Boolean) {
        // A fresh jid per join lets members tell a rejoin from a repeated announcement.
        val jid = newId()
        c.jid = jid
        val invite = payload("t" to "call.invite", "callId" to c.callId, "jid" to jid, "media" to mediaOf(c),
            "n" to c.peers.size + 1, "ring" to ring)
        c.invite = invite
        val out = sendGm(g, invite)
        // announce receives the queued Outgoing together with the jid and invite it belongs to.
        scope.launch { announce(out, c, jid, g, invite) }
    }

    /** Arrivée sans réponse : nouvelle annonce après [RALLY_MS]. */
    internal fun armRally(c: Call, g: String, jid: String, invite: JSONObject, at: Long = monoNow()) {
        val task = ArmRallyCall(c, jid, this, g, invite)
        scope.launch {
            // The delay is measured from at; with the default at = monoNow(), the rally fires
            // about 10 000 ms later.
            delay(at + RALLY_MS - monoNow())
            task()
        }
    }

    /** Retour du réseau dans un appel de groupe sans lien : sonde (nouvelle annonce). */
    private fun probe(c: Call) {
        // Runs only for a live group call with open media that has announced before and has no
        // connected peer.
        val g = c.group ?: return
        val jid = c.jid ?: return
        val invite = c.invite ?: return
        if (c.dead || c.local == null || c.peers.values.any { it.connected }) return
        // It reuses the same jid and invite, so members who still hold a peer with that jid ignore
        // it.
        val probe = Probe(jid, c.callId, invite)
        c.probe = probe
        val out = sendGm(g, invite)
        scope.launch { awaitProbeAck(out, probe, this@CallCore, c, g) }
    }

    /** Republie les appels de groupe annoncés, sans ceux échus ou des groupes quittés. */
    internal fun publishGroupCalls() {
        val now = monoNow()
        // Expired bars and bars of groups we left are dropped first.
        bars.entries.removeAll { it.value.second <= now || !isMember(it.key) }
        val mine = call?.takeIf { !it.dead }
        _ongoing.value = bars.mapValues { (g, e) ->
            if (mine != null && mine.group == g && mine.callId == e.first.callId && mine.local != null)
                e.first.copy(participants = mine.peers.size + 1) else e.first
        }
        // The earliest remaining expiry, or 0 when there are no bars.
        val next = bars.values.minOfOrNull { it.second } ?: 0L
        // The job is re-armed only when the earliest expiry changes.
        if (next == barsAt && barsJob != null) return
        barsJob?.cancel(); barsJob = null; barsAt = next
        if (next > 0L) barsJob = scope.launch { runBarsUpdate(next, this@CallCore) }
    }

    /** L'appel reste-t-il permis ? Un groupe quitté le termine. */
    internal fun reconsider(c: Call) {
        // A 1:1 call is never affected.
        val g = c.group ?: return
        if (!c.dead && call === c && !isMember(g)) finish(reason = "removed")
    }

    // --- Échéances -------------------------------------------------------------------------

    private fun setAlarm(c: Call, name: String, ms: Long) {
        // Stored as an absolute monotonic deadline, by name, so setting the same name again
        // replaces it.
        c.alarms[name] = monoNow() + ms
        scheduleAlarm()
    }

    internal fun clearAlarm(vararg names: String) {
        // Applies only to the current call.
        val c = call ?: return
        names.forEach { c.alarms.remove(it) }
        scheduleAlarm()
    }

    private fun scheduleAlarm() {
        // One job serves the earliest deadline across all names.
        val next = call?.alarms?.values?.minOrNull()
        if (next == null) { alarmJob?.cancel(); alarmJob = null; alarmAt = 0L; return }
        // Already armed for this instant.
        if (alarmJob != null && alarmAt == next) return
        alarmJob?.cancel()
        alarmAt = next
        alarmJob = scope.launch { armAlarm(this, next) }
    }

    /** Traite les échéances passées (aussi au retour du réseau ou du premier plan). */
    internal fun catchUp() {
        // Due names are removed before they are handled, so rescheduling does not fire them again.
        val c = call ?: return
        val now = monoNow()
        val due = c.alarms.filterValues { it <= now }.keys.toList()
        due.forEach { c.alarms.remove(it) }
        for (name in due) {
            // Stops as soon as a handler has ended the call.
            if (call !== c || c.dead) return
            when (name) {
                "ring" -> if (c.state == "ringing") {
                    // Appel entrant sans réponse : appel manqué.
                    deps.missed(if (c.group == null) "dm" else "group", c.group ?: c.from)
                    finish(quiet = true, reason = "timeout")
                } else if (!c.linked) {
                    // Personne n'a rejoint : l'appel annoncé au groupe prend fin.
                    c.group?.let { sendGm(it, payload("t" to "call.end", "callId" to c.callId, "reason" to "nobody")) }
                    finish(reason = "nobody")
                }
                "join" -> { c.joinExpired = true; if (!c.linked) finish(reason = "nobody") }
            }
        }
        // Re-arms for the deadlines that remain.
        if (call === c) scheduleAlarm()
    }

    // --- Fin -------------------------------------------------------------------------------

    /** Raccroche : prévient les pairs (le groupe si l'on part le dernier), puis termine. */
    private fun leave(quiet: Boolean) {
        val c = call ?: return
        if (c.dead) return
        // Leaving a ringing call works like declining: a 1:1 caller is told, and a group is not.
        if (c.state == "ringing") {
            if (c.group == null) sendDm(c.from, payload("t" to "call.end", "callId" to c.callId, "reason" to "declined"))
            finish(quiet = true, reason = null)
            return
        }
        val end = payload("t" to "call.end", "callId" to c.callId, "reason" to "hangup")
        val g = c.group
        // A call we placed ends towards peerId, and one we received ends towards from.
        if (g == null) sendDm(c.peerId ?: c.from, end)
        else {
            broadcast(c, end)
            // A member who is alone with open media also tells the group, whose members then
            // remove the bar.
            if (c.peers.isEmpty() && c.local != null) sendGm(g, end)
        }
        finish(quiet = quiet, reason = null)
    }

    /** Termine l'appel courant : ferme connexions et médias, état Ended puis Idle. */
    internal fun finish(quiet: Boolean = false, reason: String? = null) {
        val c = call ?: return
        if (c.dead) return
        // Marked dead first, so handlers that interleave here see the call as ended.
        c.dead = true
        hooks.stopRing()
        hooks.ringback(false)
        alarmJob?.cancel(); alarmJob = null; alarmAt = 0L
        c.alarms.clear()
        speakJob?.cancel(); speakJob = null
        detector.clear()
        _speaking.value = CallSpeaking()
        // Each peer is closed, which cancels its timers and completes gone.
        c.peers.values.forEach { closePeer(it) }
        c.peers.clear()
        c.screen?.stop(); c.screen = null
        val local = c.local
        c.local = null
        local?.stop()
        // The end tone plays only if media had opened and the end is not quiet.
        if (local != null && !quiet) hooks.endTone()
        if (active) { active = false; hooks.mediaClosed() }
        // Cleared before the state changes, so the idle check and publishGroupCalls see no call.
        call = null
        _other.value = null
        hooks.published(emptyMap(), null, null)
        val ended = CallState.Ended(reason)
        _view.value = null
        _state.value = ended
        idleJob?.cancel()
        // Resets to Idle only if no call has begun and the state is still this same Ended object.
        idleJob = scope.launch {
            delay(ENDED_MS)
            if (call == null && _state.value === ended) _state.value = CallState.Idle
        }
        // Run after call is null, so our own participant count no longer overrides the bar.
        publishGroupCalls()
    }

    // --- Publication -----------------------------------------------------------------------

    private fun begin(c: Call) {
        // Stops a pending Ended → Idle reset from overwriting the new call's state.
        idleJob?.cancel(); idleJob = null
        _other.value = null
        call = c
        publish()
    }

    /**
     * Builds both the state and the view from the live call; a dead call or no call publishes
     * nothing.
     */
    internal fun publish() {
        val c = call ?: return
        if (c.dead) return
        // The camera shows as on if the peer said so or its remote video is live.
        val participants = c.peers.values.map { p ->
            CallParticipant(p.id, labelOf(c, p.id), p.connected, p.sharing, p.camera || p.pc.remoteVideoLive,
                stateText = if (p.repairStart > 0L) "Reconnexion…" else "", muted = p.muted, frameError = p.frameError)
        }
        // The first sharing peer gets the spotlight; otherwise we do, if we are sharing.
        val sharer = c.peers.values.firstOrNull { it.sharing }?.id
        _state.value = when (c.state) {
            "ringing" -> CallState.Ringing(c.from, mediaOf(c), c.group)
            "active" -> CallState.InCall(participants, sharer ?: if (c.screen != null) deps.myId() else null, c.muted, c.cameraOn)
            else -> CallState.Connecting
        }
        // An active group call with no connected peer is shown as waiting.
        val phase = if (c.state == "active" && c.group != null && c.peers.values.none { it.connected }) "waiting" else c.state
        val g = c.group
        val title = if (g != null) deps.groupName(g) else labelOf(c, c.peerId ?: c.from)
        val base = when (phase) {
            "ringing" -> if (g != null) "Appel de groupe · ${labelOf(c, c.from)}" else "Appel ${if (c.video) "vidéo" else "audio"} entrant"
            "calling" -> "Appel en cours…"
            "connecting" -> "Connexion…"
            "waiting" -> "En attente des participants…"
            else -> "En cours"
        }
        // Unknown callers get their handle, or "Contact inconnu" when none is known.
        val hint = if (c.unknown) deps.handleOf(c.peerId ?: c.from)?.let { "@$it" } ?: "Contact inconnu" else null
        val local = c.local
        _view.value = CallView(
            callId = c.callId,
            title = title,
            status = listOfNotNull(base, hint).joinToString(" · "),
            media = mediaOf(c),
            group = g,
            peerId = c.peerId,
            unknown = c.unknown,
            ringing = c.state == "ringing",
            phase = phase,
            muted = c.muted,
            cameraOn = c.cameraOn,
            cameraToggleEnabled = local != null && c.screen == null,
            sharing = c.screen != null,
            sharePending = c.sharePending,
            participants = participants,
            spotlight = sharer,
            startedAt = c.startedAt,
            localVideo = c.screen != null || (c.cameraOn && local?.camera != null),
        )
        // Hooks get each peer's connection, the local media and the screen.
        hooks.published(c.peers.mapValues { it.value.pc }, local, c.screen)
    }

    internal fun toast(text: String) {
        // The text goes to both the flow and the hook.
        _toasts.tryEmit(text)
        hooks.toast(text)
    }

    /** Nom affiché d'un pair. */
    internal fun labelOf(c: Call, id: String): String =
        deps.displayName(id)?.takeIf { it.isNotBlank() } ?: deps.handleOf(id)?.let { "@$it" }
            ?: if (c.unknown) "Contact inconnu" else "Participant"

    /** Aucun candidat relais : le relais d'appel est sans doute injoignable (une fois par appel). */
    internal fun warnRelay(c: Call) {
        // Warns once per call, and only for the current call.
        if (c.relayWarned || call !== c) return
        c.relayWarned = true
        toast("Relais d'appel injoignable : la connexion risque d'échouer")
    }

    // --- Envoi -----------------------------------------------------------------------------

    /** Met un DM en file (envoyé dans l'ordre par [SendOutgoing]). */
    internal fun sendDm(to: String, payload: JSONObject): Outgoing = enqueue(Outgoing(to, null, payload))

    private fun sendGm(groupId: String, payload: JSONObject): Outgoing = enqueue(Outgoing(null, groupId, payload))

    private fun broadcast(c: Call, payload: JSONObject) {
        // Each peer gets its own copy of the payload, made through a text round trip.
        for (id in c.peers.keys.toList()) sendDm(id, JSONObject(payload.toString()))
    }

    private fun enqueue(o: Outgoing): Outgoing {
        // Appends to the queue and starts a pump if none is running.
        outq.addLast(o)
        if (pumpJob == null) pumpJob = scope.launch {
            try {
                while (outq.isNotEmpty()) {
                    val next = outq.removeFirst()
                    // The job starts lazily so it is recorded in inflight before it can run. Each
                    // send is awaited before the next, which keeps the order.
                    val job = scope.launch(start = CoroutineStart.LAZY) { runPost { sendOutgoing(next, this@CallCore) } }
                    inflight.add(job)
                    job.start()
                    awaitJob(job)
                }
            } finally { pumpJob = null }
        }
        return o
    }

    /** Attend (3 s au plus) l'envoi des signaux en file. */
    private suspend fun flush() {
        // Waits for pending sends one after another and gives up after 3000 ms.
        withTimeoutOrNull(FLUSH_MS) {
            while (true) awaitJob(pendingJob() ?: break)
        }
    }

    internal fun payload(vararg pairs: Pair<String, Any?>): JSONObject {
        val o = JSONObject()
        // Null values are left out: a 1:1 offer carries no group key.
        for ((k, v) in pairs) if (v != null) o.put(k, v)
        return o
    }

    /**
     * Only NetError and CallError carry a code; any other error gives null.
     */
    internal fun codeOf(e: Throwable): String? = (e as? NetError)?.code ?: (e as? CallError)?.code

    // --- Aides -----------------------------------------------------------------------------

    private fun canStart(video: Boolean): Boolean {
        // Refuses while a call is busy or still alive, or when media permission is missing.
        if (CallBusy.of(_state.value, active) || call?.dead == false) { toast("Un appel est déjà en cours"); return false }
        if (!backend.mediaAllowed(video)) { toast("Micro ou caméra non autorisés"); return false }
        return true
    }

    /**
     * A failed membership check counts as not a member, so publishGroupCalls drops that group's
     * bar.
     */
    private fun isMember(g: String): Boolean = try { deps.isMember(g) } catch (e: Throwable) { false }

    /**
     * Matches only the live current call with the same callId.
     */
    private fun callOf(p: JSONObject): Call? = call?.takeIf { !it.dead && it.callId == p.optString("callId") }

    /**
     * The sender must be a peer of that call.
     */
    private fun peerOf(from: String, p: JSONObject): Peer? = callOf(p)?.peers?.get(from)

    private fun mediaOf(c: Call): String = if (c.video) "video" else "audio"

    companion object {
        /**
         * Ring and join deadline for group calls and incoming calls.
         */
        const val RING_MS = 40_000L
        /**
         * Counts us too, giving at most 5 peers.
         */
        const val MAX_PARTICIPANTS = 6
        /** Durée d'une barre d'appel de groupe sans nouvelle annonce ni call.end du dernier parti. */
        const val ONGOING_MS = 30 * 60_000L
        /**
         * Wait before the single re-announcement.
         */
        const val RALLY_MS = 10_000L
        /**
         * Delay before the first repair after a link loss that was not a failure.
         */
        const val REPAIR_GRACE_MS = 3_000L
        /**
         * Gap between repair attempts.
         */
        const val REPAIR_STEP_MS = 5_000L
        /**
         * Time from the first loss after which a repair gives up.
         */
        const val REPAIR_MAX_MS = 20_000L
        /**
         * How long Ended stays before Idle.
         */
        const val ENDED_MS = 2_000L
        /**
         * Upper bound for flush.
         */
        const val FLUSH_MS = 3_000L

        /** Candidat ICE relayé par un serveur TURN. */
        fun isRelay(candidate: JSONObject): Boolean = candidate.optString("candidate").contains(" typ relay")

        /** Rally échu : une nouvelle annonce si personne n'a encore répondu, une seule fois. */
        internal fun rallyDue(call: Call, jid: String, core: CallCore, g: String, invite: JSONObject) {
            // Skipped if the call changed, ended, re-announced with a newer jid, linked or already
            // rallied once.
            if (core.call !== call || call.dead || call.jid != jid || call.linked || call.rallies >= 1) return
            call.rallies++
            val out = core.sendGm(g, invite)
            core.scope.launch { core.announce(out, call, jid, g, invite) }
        }
    }
}
