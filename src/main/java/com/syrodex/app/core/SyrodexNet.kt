/*
 * Keeps one WebSocket connection to the server: it answers a signed challenge to authenticate,
 * checks liveness with app pings and reconnects with jittered exponential backoff. Outgoing
 * messages are wrapped in Pending and move from request, fire or got into dispatch. Before the
 * link is ready they wait in outbox; once it is ready they go to paced, which pump drains at up to
 * RATE_MAX per second through transmit. Replies are matched back to pending entries by type and
 * ref. All mutable state is touched only on the single-thread dispatcher, so public methods and
 * socket callbacks only launch onto scope, and every callback first checks ws == sock so events
 * from an older socket are ignored.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.NetState
import com.syrodex.app.contract.ServerEvent
import com.syrodex.app.crypto.Identity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * SyrodexNet — connexion WebSocket au serveur : authentification par défi
 * signé, reconnexion avec backoff, file d'envoi cadencée et corrélation des
 * réponses aux requêtes.
 *
 * Tout ce qui mute l'état interne passe par [scope], dont le dispatcher est
 * une file à un seul thread nommé « syrodex-net ».
 */
class SyrodexNet(
    serverUrl: String,
    private val session: () -> Session?,
    private val connector: WsConnector,
    private val wake: Wake = Wake.NONE,
    // Horloge servant à mesurer les silences de la connexion (garde-veille).
    private val sleepClock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val now: () -> Long,
) {
    // Uses WsClient.DEFAULT, Wake.NONE, a monotonic millisecond sleep clock and wall-clock time
    // for now.
    constructor(serverUrl: String, session: () -> Session?) :
        this(serverUrl, session, WsClient.DEFAULT, Wake.NONE, { System.nanoTime() / 1_000_000 }, System::currentTimeMillis)

    // Same defaults as above, but the caller supplies the wake holder and the sleep clock.
    constructor(serverUrl: String, session: () -> Session?, wake: Wake, sleepClock: () -> Long) :
        this(serverUrl, session, WsClient.DEFAULT, wake, sleepClock, System::currentTimeMillis)

    // One connection attempt; its identity is compared with ws in every callback, and conn stays
    // null if connector.connect threw.
    internal inner class Sock(var conn: WsConn? = null) {
        // Set once a valid challenge has been answered on this socket; a second challenge closes
        // the socket, and "ready" is ignored until this is set.
        var challenged = false
    }

    // The daemon thread does not keep the JVM alive on its own.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "syrodex-net").apply { isDaemon = true }
    }
    private val loop = executor.asCoroutineDispatcher()
    // With a SupervisorJob, one failing coroutine does not cancel the timers and tasks running
    // beside it.
    internal val scope = CoroutineScope(SupervisorJob() + loop)

    // Monotonic milliseconds for the pacing window and the error throttle, independent of the
    // injectable sleepClock.
    private fun mono(): Long = System.nanoTime() / 1_000_000

    // Volatile because configure may be called from any thread; a new value only takes effect at
    // the next connect.
    @Volatile var wsUrl: String = toWsUrl(serverUrl)
        private set

    private val _state = MutableStateFlow<NetState>(NetState.Offline)
    val state: StateFlow<NetState> = _state.asStateFlow()
    // While authErrorSticky is set, Offline and Connecting are swallowed so an authentication
    // Error stays visible across reconnects; Online and Replaced still get through.
    private fun setStatus(v: NetState) {
        if (authErrorSticky && (v is NetState.Offline || v is NetState.Connecting)) return
        if (_state.value != v) _state.value = v
    }

    // emit uses tryEmit, so when subscribers fall 4096 events behind the event is dropped rather
    // than blocking the loop, and with no subscriber it is not kept at all.
    private val _events = MutableSharedFlow<ServerEvent>(extraBufferCapacity = 4096)
    val events: SharedFlow<ServerEvent> = _events.asSharedFlow()
    private fun emit(e: ServerEvent) { _events.tryEmit(e) }

    // Réponses et messages non consommés par un request().
    private val _raw = MutableSharedFlow<JSONObject>(extraBufferCapacity = 256)
    // Gets "profile.ok" and every unrecognised message type, whether or not settle matched it to a
    // request.
    val raw: SharedFlow<JSONObject> = _raw.asSharedFlow()

    // 1 thread de dispatch = pas de @Synchronized. Tout passe par [scope].
    private var ws: Sock? = null
    private var ready = false
    // Starts true so nothing connects until start() finds a session.
    private var stopped = true
    // Set by close code 4000 or an unreferenced "replaced" error; it blocks every reconnect path
    // until resumeHere or start clears it.
    private var superseded = false
    private var authErrorSticky = false
    // Backoff exponent; reset to 0 on "ready" and by each explicit reconnect trigger.
    private var attempt = 0
    internal var reconnectJob: Job? = null
    private var pingJob: Job? = null
    private var pongJob: Job? = null
    private var authJob: Job? = null
    // Zero means no error has been emitted yet, so the throttle does not apply to the first one.
    private var lastErrEmit = 0L

    // Holds messages waiting for a ready connection and is capped at MAX_OUTBOX; messages admitted
    // while ready wait in paced instead.
    internal val outbox = ArrayDeque<Pending>()
    internal val paced = ArrayDeque<Pending>()
    // Every request and send awaiting its outcome, whether queued or in flight; fire and got
    // messages are never added here.
    internal val pending = ArrayList<Pending>()
    private var paceJob: Job? = null
    // Très ancien : la première fenêtre de cadence s'ouvre toujours.
    private var windowStart = Long.MIN_VALUE / 4
    private var windowCount = 0
    private var refSeq = 0L
    // The set drops duplicate ids and keeps insertion order for the chunks sent by flushGot.
    internal val gotQueue = LinkedHashSet<String>()
    internal var gotJob: Job? = null

    // Garde-veille : l'instant de dernière activité serveur et d'émission.
    private var lastHeardAt = 0L
    private var lastSentAt = 0L

    /** Dernier payload `profile` reçu du serveur. */
    @Volatile var lastProfile: JSONObject? = null
        private set

    val isReady get() = ready
    val isSuperseded get() = superseded

    // types lists the reply types that can settle this entry; fire marks fire-and-forget messages
    // that are never matched or timed; deferred is null for those.
    internal class Pending(
        val msg: JSONObject,
        val types: List<String>,
        val ref: String?,
        val timeout: Long,
        val fire: Boolean,
        val deferred: CompletableDeferred<JSONObject>?,
    ) {
        /**
         * sent is true between transmit and a reply, timeout or connection loss; timer is the
         * reply deadline started at transmit; qtimer is the queue deadline, cancelled at transmit.
         */
        var sent = false
        var timer: Job? = null
        var qtimer: Job? = null
    }

    // Refs are base 36, so the 36th call returns "r10".
    internal fun nextRef(): String { refSeq++; return "r${refSeq.toString(36)}" }

    fun configure(serverUrl: String) { wsUrl = toWsUrl(serverUrl) }

    // Does nothing without a session; otherwise it clears superseded and the sticky error and
    // starts with attempt 0.
    fun start() {
        scope.launch {
            if (session() == null) return@launch
            stopped = false; superseded = false; authErrorSticky = false; attempt = 0
            connect()
        }
    }

    fun stop() { scope.launch { stopLocked() } }

    // ws is cleared before close(), so the later onClosed callback hits the ws != sock check and
    // does nothing; outbox, paced and pending are left as they are.
    private fun stopLocked() {
        stopped = true
        clearTimers()
        paceJob?.cancel(); paceJob = null
        ws?.let { val s = it; ws = null; s.conn?.close() }
        ready = false
        authErrorSticky = false
        setStatus(NetState.Offline)
    }

    // Only works after start(); it is the way out of the superseded state.
    fun resumeHere() {
        scope.launch {
            if (stopped) return@launch
            superseded = false; authErrorSticky = false; attempt = 0
            reconnectJob?.cancel(); reconnectJob = null
            if (ws == null) connect()
        }
    }

    // A socket that exists but is not yet ready is closed, and its onClosed then schedules a retry
    // with attempt 0 (1 to 2 s); a ready socket is left alone.
    fun reconnectNow() {
        scope.launch {
            if (stopped || superseded) return@launch
            reconnectJob?.cancel(); reconnectJob = null
            attempt = 0
            val cur = ws
            if (cur != null && !ready) { cur.conn?.close(); return@launch }
            if (cur == null) connect()
        }
    }

    /**
     * Le réseau vient de changer : la socket courante est coupée tout de
     * suite et la connexion repart sur le réseau courant.
     */
    fun networkChanged() {
        // The hold is taken before the task runs, so it happens even if the task then returns
        // early.
        wake.hold(CONNECT_HOLD)
        scope.launch {
            if (stopped || superseded) return@launch
            reconnectJob?.cancel(); reconnectJob = null
            attempt = 0
            val cur = ws
            // An existing socket goes through drop, which reconnects at once instead of waiting
            // for backoff.
            if (cur != null) drop(cur) else connect()
        }
    }

    /**
     * Un réseau vient d'apparaître : on ne reconnecte que si aucune socket
     * n'existe.
     */
    fun networkAvailable() {
        scope.launch {
            // Unlike networkChanged, an existing socket is kept even if it has gone stale.
            if (stopped || superseded || ws != null) return@launch
            wake.hold(CONNECT_HOLD)
            reconnectJob?.cancel(); reconnectJob = null
            attempt = 0
            connect()
        }
    }

    /**
     * Garde-veille au réveil : reconnecte s'il n'y a pas de socket, coupe une
     * socket restée muette plus de [STALE_AFTER], sinon envoie un ping si rien
     * n'a été émis depuis [SLEEP_PING_AFTER].
     */
    fun checkAlive() {
        wake.hold(CLOSE_HOLD)
        scope.launch {
            if (stopped || superseded) return@launch
            val cur = ws
            if (cur == null) {
                wake.hold(CONNECT_HOLD)
                reconnectJob?.cancel(); reconnectJob = null
                connect()
                return@launch
            }
            // A socket that is not yet ready is still authenticating, and authJob already limits
            // that phase.
            if (!ready) return@launch
            val now = sleepClock()
            // Example: if nothing was heard for 50 000 ms the socket is dropped; if something was
            // heard 30 000 ms ago but nothing was sent for 46 000 ms, a ping goes out.
            if (now - lastHeardAt > STALE_AFTER) {
                wake.hold(CONNECT_HOLD)
                attempt = 0
                drop(cur)
            } else if (now - lastSentAt >= SLEEP_PING_AFTER) {
                appPing(cur, true)
            }
        }
    }

    /** Ferme la socket et la traite aussitôt comme fermée (1006), avec
     * reconnexion immédiate. */
    private fun drop(cur: Sock) {
        // onClose runs straight away with immediate = true; because it clears ws, the connection's
        // own later onClosed callback is ignored.
        cur.conn?.close()
        onClose(cur, 1006, true)
    }

    // paceJob, gotJob and the per-request timers are not touched here.
    private fun clearTimers() {
        pingJob?.cancel(); pingJob = null
        pongJob?.cancel(); pongJob = null
        authJob?.cancel(); authJob = null
        reconnectJob?.cancel(); reconnectJob = null
    }

    // The session check comes before Connecting is published, so without a session the state stays
    // as it is.
    internal fun connect() {
        if (stopped || superseded || ws != null) return
        if (session() == null) return
        setStatus(NetState.Connecting)
        val sock = Sock()
        ws = sock
        val conn = try {
            connector.connect(wsUrl, object : WsEvents {
                // Callbacks appelés hors du thread de travail : tout est
                // ramené sur [scope].
                override fun onOpen() { scope.launch { this@SyrodexNet.onOpen(sock) } }
                override fun onText(text: String) { scope.launch { this@SyrodexNet.onText(sock, text) } }
                override fun onPing() { scope.launch { onServerPing(sock) } }
                override fun onClosed(code: Int) {
                    wake.hold(CLOSE_HOLD)
                    scope.launch { this@SyrodexNet.onClose(sock, code) }
                }
            })
        } catch (e: Exception) {
            // ws must be cleared first, or the scheduled connect would find a socket and return.
            ws = null; scheduleReconnect(); return
        }
        sock.conn = conn
    }

    // If challenge and ready do not complete within AUTH_TIMEOUT, the socket is closed and the
    // onClosed path schedules a reconnect.
    internal fun onOpen(sock: Sock) {
        if (ws != sock) return
        // Coupe la connexion si l'authentification n'aboutit pas à temps.
        authJob?.cancel()
        authJob = scope.launch {
            delay(AUTH_TIMEOUT)
            if (!ready && ws == sock) sock.conn?.close()
        }
    }

    // Later duplicate closes for the same Sock stop at the first check, because ws is cleared
    // here.
    internal fun onClose(sock: Sock, code: Int, immediate: Boolean = false) {
        if (ws != sock) return
        ws = null; ready = false
        pingJob?.cancel(); pingJob = null
        pongJob?.cancel(); pongJob = null
        authJob?.cancel(); authJob = null
        // failInflight runs before paced is moved, so the outbox order becomes: older outbox
        // entries, then re-queued in-flight sends, then paced entries.
        failInflight()
        // Les envois encore en file de cadence reviennent dans l'outbox.
        paceJob?.cancel(); paceJob = null
        while (paced.isNotEmpty()) {
            val p = paced.removeFirst()
            // Entries beyond MAX_OUTBOX are failed with outbox_full instead of being kept.
            if (outbox.size < MAX_OUTBOX) outbox.addLast(p)
            else {
                pending.remove(p); p.qtimer?.cancel()
                p.deferred?.completeExceptionally(NetError("outbox_full", "File d’envoi pleine"))
            }
        }
        // 4000 : session reprise par un autre appareil.
        if (!stopped && code == 4000) superseded = true
        if (stopped) { setStatus(NetState.Offline); return }
        // Replaced is written directly, skipping setStatus, and stops any reconnect.
        if (superseded) { authErrorSticky = false; _state.value = NetState.Replaced; return }
        setStatus(NetState.Offline)
        if (immediate) { connect(); return }
        scheduleReconnect()
    }

    // The delay is min(30 000, 1000·2^min(attempt,5)) plus a random 0 to 999 ms: attempt 0 gives
    // 1000 to 1999, attempt 3 gives 8000 to 8999, and attempt 5 or more gives 32 000, capped to 30
    // 000 to 30 999.
    private fun scheduleReconnect() {
        if (stopped || superseded || reconnectJob != null) return
        val base = minOf(MAX_BACKOFF, 1000L * (1L shl minOf(attempt, 5)))
        val delayMs = base + Random.nextLong(1000L)
        // Le réveil n'est tenu que pour les premières tentatives.
        if (attempt <= WAKE_ATTEMPTS) wake.hold(CONNECT_HOLD + delayMs)
        attempt++
        reconnectJob = scope.launch {
            delay(delayMs)
            // Cleared before connect so that a failure inside connect can schedule the next try.
            reconnectJob = null
            connect()
        }
    }

    // Queued entries that were never sent stay in pending and keep their queue deadline. A
    // re-queued send has no qtimer, because transmit cleared it.
    private fun failInflight() {
        // Les envois (« send ») en vol sont remis en file ; les autres
        // requêtes en vol échouent.
        val inflight = pending.filter { it.sent }
        for (p in inflight) {
            pending.remove(p)
            p.timer?.cancel(); p.timer = null
            p.sent = false
            if (p.msg.optString("type") == "send") { pending.add(p); outbox.addLast(p) }
            else p.deferred?.completeExceptionally(NetError("offline", "Connexion perdue"))
        }
    }

    // Every outgoing frame updates lastSentAt, which drives the idle-ping checks.
    private fun rawSend(sock: Sock, msg: JSONObject) {
        sock.conn?.send(msg.toString())
        lastSentAt = sleepClock()
    }

    // Any frame, even one that cannot be parsed, counts as activity for the staleness check; a
    // message whose type is not a string is dropped.
    internal fun onText(sock: Sock, text: String) {
        if (ws != sock) return
        lastHeardAt = sleepClock()
        val msg = try { JSONObject(text) } catch (e: Exception) { return }
        val type = msg.opt("type") as? String ?: return
        if (type == "envelope") wake.hold(ENVELOPE_HOLD)
        handle(type, msg, sock)
    }

    // A server ping counts as activity; if we have sent nothing for SLEEP_PING_AFTER, an app ping
    // is sent so our own pong deadline also checks the link.
    internal fun onServerPing(sock: Sock) {
        if (ws != sock) return
        lastHeardAt = sleepClock()
        if (ready && lastHeardAt - lastSentAt >= SLEEP_PING_AFTER) appPing(sock, true)
    }

    private fun handle(type: String, msg: JSONObject, sock: Sock) {
        when (type) {
            "challenge" -> {
                val nonce = msg.opt("nonce") as? String
                val sess = session()
                // A challenge is refused, and the socket closed, when already ready, already
                // challenged, when there is no session, or when Identity.isAuthNonce rejects the
                // nonce.
                if (ready || sock.challenged || sess == null || !Identity.isAuthNonce(nonce)) {
                    sock.conn?.close(); return   // défi invalide ou inattendu
                }
                sock.challenged = true
                try {
                    // Any failure while signing or building the auth frame closes the socket.
                    val sig = Identity.signAuth(sess.identityPriv, nonce!!)
                    rawSend(sock, JSONObject()
                        .put("type", "auth")
                        .put("userId", sess.userId)
                        .put("identityPub", sess.identityPub)
                        .put("dhPub", sess.dhPub)
                        .put("dhSig", sess.dhSig)
                        .put("sig", sig))
                } catch (e: Exception) { sock.conn?.close() }
            }
            "ready" -> {
                // Accepted only once per socket and only after the challenge was answered; attempt
                // and the sticky error are reset on success.
                if (sock.challenged && !ready) {
                    authJob?.cancel(); authJob = null
                    ready = true; attempt = 0; authErrorSticky = false
                    setStatus(NetState.Online)
                    startPing(sock)
                    when (val profile = msg.optJSONObject("profile")) {
                        null -> Unit
                        else -> lastProfile = JSONObject(profile.toString())
                    }
                    emit(
                        ServerEvent.Ready(
                            profile = msg.optJSONObject("profile") ?: JSONObject(),
                            groups = msg.optJSONArray("groups") ?: JSONArray(),
                        ),
                    )
                    // The queues are flushed only after Online and the Ready event, so messages
                    // queued while offline go out on the new socket.
                    flushOutbox()
                    flushGot()
                }
            }
            "envelope" -> {
                val env = msg.optJSONObject("envelope") ?: return
                emit(ServerEvent.Envelope(env))
            }
            "pong" -> { pongJob?.cancel(); pongJob = null; settle(msg) }
            "error" -> {
                // The code is cleaned first; an error whose ref matches a sent request fails only
                // that request and is not emitted.
                val code = safeCode(msg.opt("code"))
                val ref = refOf(msg)
                val text = errorText(code)
                // « replaced » sans ref : la session a été reprise ailleurs.
                if (code == "replaced" && ref == null) { superseded = true; return }
                if (settleError(code, text, ref)) return
                val now = mono()
                // Au plus une erreur émise par ERR_EMIT_EVERY.
                if (lastErrEmit != 0L && now - lastErrEmit < ERR_EMIT_EVERY) return
                lastErrEmit = now
                if (!ready) {
                    authErrorSticky = true
                    _state.value = NetState.Error(text)
                    // Before ready, rate_limited and too_many_accounts raise attempt to at least
                    // 5, so the next backoff is 30 s plus jitter.
                    if (code == "rate_limited" || code == "too_many_accounts") attempt = maxOf(attempt, 5)
                }
                emit(ServerEvent.Error(code, text, ref))
            }
            "group.info" -> {
                msg.optJSONObject("group")?.let { emit(ServerEvent.GroupInfo(it)) }
                // The event is emitted whether or not a request was waiting for this reply.
                settle(msg)
            }
            "group.removed" -> {
                (msg.opt("groupId") as? String)?.let { emit(ServerEvent.GroupRemoved(it)) }
                settle(msg)
            }
            "profile.ok" -> {
                msg.optJSONObject("profile")?.let { lastProfile = JSONObject(it.toString()) }
                settle(msg); _raw.tryEmit(msg)
            }
            else -> { settle(msg); _raw.tryEmit(msg) }
        }
    }

    // Numeric refs are compared as text, so 7 matches "7".
    private fun refOf(msg: JSONObject): String? = when (val r = msg.opt("ref")) {
        is String -> r
        is Number -> r.toString()
        else -> null
    }

    // Only sent, non-fire entries whose types include the reply type can match; an entry with no
    // ref takes the first such reply, and a send can also match a reply without a ref through the
    // reply's id.
    private fun matches(p: Pending, msg: JSONObject): Boolean {
        if (!p.sent || p.fire) return false
        if (msg.optString("type") !in p.types) return false
        if (p.ref == null) return true
        val r = refOf(msg)
        return if (r != null) r == p.ref
        else p.msg.optString("type") == "send" && msg.opt("id") == p.ref
    }

    private fun settle(msg: JSONObject): Boolean {
        // The first match in pending order wins; re-queued sends sit at the end of the list.
        val p = pending.firstOrNull { matches(it, msg) } ?: return false
        pending.remove(p); p.timer?.cancel()
        p.deferred?.complete(msg)
        return true
    }

    private fun settleError(code: String, text: String, ref: String?): Boolean {
        if (ref == null) return false
        // Unlike matches, the reply type is not checked here; the ref alone decides.
        val p = pending.firstOrNull { it.sent && !it.fire && it.ref == ref } ?: return false
        pending.remove(p); p.timer?.cancel()
        p.deferred?.completeExceptionally(NetError(code, text))
        return true
    }

    private fun startPing(sock: Sock) {
        pingJob?.cancel()
        // Runs until cancelled and skips ticks once this socket is no longer current or not ready.
        pingJob = scope.launch {
            while (true) {
                delay(PING_EVERY)
                if (ws == sock && ready) appPing(sock, false)
            }
        }
    }

    private fun appPing(sock: Sock, hold: Boolean) {
        if (hold) wake.hold(PING_HOLD)
        rawSend(sock, JSONObject().put("type", "ping"))
        pongJob?.cancel()
        // Each ping restarts the PONG_WAIT deadline; with no pong in 15 s the socket is closed and
        // the close path reconnects.
        pongJob = scope.launch {
            delay(PONG_WAIT)
            // Pas de pong à temps : la socket est coupée.
            if (ws == sock) sock.conn?.close()
        }
    }

    private fun flushOutbox() {
        // Copying and clearing first means entries that dispatch puts back in outbox go to an
        // empty queue, not to the list being iterated.
        val q = outbox.toList(); outbox.clear()
        q.forEach { dispatch(it) }
    }

    // When over capacity, requests fail with outbox_full; fire messages have no deferred and are
    // just dropped.
    internal fun dispatch(p: Pending) {
        if (ready && ws != null) { paced.addLast(p); pump(); return }
        if (outbox.size >= MAX_OUTBOX) {
            pending.remove(p); p.deferred?.completeExceptionally(NetError("outbox_full", "File d’envoi pleine"))
            return
        }
        outbox.addLast(p)
    }

    // Cadence : au plus RATE_MAX transmissions par fenêtre d'une seconde.
    private fun pump() {
        // A pending paceJob means a wait is already scheduled, so reentrant calls return.
        if (paceJob != null) return
        while (paced.isNotEmpty() && ready && ws != null) {
            val now = mono()
            if (now - windowStart >= 1000L) { windowStart = now; windowCount = 0 }
            if (windowCount >= RATE_MAX) {
                paceJob = scope.launch {
                    // Example: the 13th message at windowStart + 300 ms waits max(20, 705) = 705
                    // ms, which is just past the window's end.
                    delay(maxOf(20L, windowStart + 1000L - now + 5))
                    paceJob = null; pump()
                }
                return
            }
            windowCount++
            transmit(paced.removeFirst())
        }
    }

    // Returns without sending if there is no socket, leaving the entry already removed from paced.
    private fun transmit(p: Pending) {
        val sock = ws ?: return
        // The queue deadline stops here; from now on only the reply timer applies.
        p.sent = true; p.qtimer?.cancel(); p.qtimer = null
        rawSend(sock, p.msg)
        if (!p.fire) {
            p.timer = scope.launch {
                delay(p.timeout)
                // This check skips entries that failInflight has already reset.
                if (!p.sent) return@launch
                pending.remove(p)
                // A timed-out send is not failed. It is dispatched again unsent, and gets a new
                // deadline when transmitted.
                if (p.msg.optString("type") == "send") {
                    p.sent = false; p.timer = null; pending.add(p)
                    dispatch(p)
                } else p.deferred?.completeExceptionally(NetError("timeout", "Délai dépassé"))
            }
        }
    }

    // Untracked: no ref or timeout, never added to pending, and nothing reports whether it was
    // sent.
    fun fire(msg: JSONObject) { scope.launch { dispatch(Pending(msg, emptyList(), null, 0, true, null)) } }

    /** Envoie une requête et attend la réponse correspondant à son type. */
    suspend fun request(type: String, body: JSONObject): JSONObject =
        request(type, body, RESPONSE_TYPES[type] ?: listOf(type))

    // Entry setup runs on the loop thread; await happens in the caller's context. The body is
    // copied as text, so the caller's object is unchanged, and type and ref overwrite any existing
    // keys.
    suspend fun request(
        type: String,
        body: JSONObject,
        types: List<String>,
        ref: String? = null,
        timeout: Long = REQUEST_TIMEOUT,
        patient: Boolean = false,
    ): JSONObject {
        val deferred = CompletableDeferred<JSONObject>()
        withContext(loop) {
            val msgRef = ref ?: nextRef()
            val body2 = JSONObject(body.toString()).put("type", type).put("ref", msgRef)
            val p = Pending(body2, types, msgRef, timeout, false, deferred)
            pending.add(p)
            // Hors mode patient, une requête restée en file échoue après [timeout].
            if (!patient) {
                // Fails the request only if it is still unsent after timeout, removing it from all
                // three queues; patient requests have no such limit.
                p.qtimer = scope.launch {
                    delay(timeout)
                    if (p.sent) return@launch
                    pending.remove(p); outbox.remove(p); paced.remove(p)
                    deferred.completeExceptionally(NetError("timeout", "Délai dépassé"))
                }
            }
            dispatch(p)
        }
        return deferred.await()
    }

    /**
     * Envoie une enveloppe au serveur. L'id d'enveloppe sert à corréler la
     * réponse ; renvoie l'id confirmé par le serveur.
     */
    @Throws(JSONException::class)
    suspend fun send(to: JSONObject, envelope: JSONObject, ttl: Int?): String {
        // The envelope id is used as the ref, which is what sendState, cancelSend and id-based
        // reply matching look up.
        val body = JSONObject()
            .put("to", to)
            .put("envelope", envelope)
        if (ttl != null) body.put("ttl", Logic.clampTtl(ttl))
        val corr = envelope.optString("id")
        // A 30 s limit applies while queued; after transmit, a timeout sends it again instead of
        // failing it.
        val result = request("send", body, listOf("sent"), corr, 30_000L, false)
        return result.optString("id", corr)
    }

    /** Accusés de livraison, envoyés tout de suite. */
    fun got(ids: List<String>) {
        scope.launch {
            for (id in ids) gotQueue.add(id)
            flushGot()
        }
    }

    /** Accusé de livraison groupé avec les suivants pendant [GOT_WINDOW]. */
    fun gotLater(id: String) { scope.launch { if (gotQueue.add(id)) { gotJob?.cancel(); gotJob = scope.launch { delay(GOT_WINDOW); flushGot() } } } }

    internal fun flushGot() {
        gotJob?.cancel(); gotJob = null
        if (gotQueue.isNotEmpty()) {
            // Without a ready socket the ids are dropped, not kept for later.
            if (!ready || ws == null) { gotQueue.clear(); return }
            val ids = gotQueue.toList(); gotQueue.clear()
            // Ids go out in fire-and-forget batches of 200: 450 ids make 200, 200 and 50.
            for (chunk in ids.chunked(200)) {
                dispatch(Pending(JSONObject().put("type", "got").put("ids", JSONArray(chunk)), emptyList(), null, 0, true, null))
            }
        }
    }

    /** État d'un envoi par id d'enveloppe : « queued », « sent » ou null. */
    suspend fun sendState(envelopeId: String): String? = withContext(loop) {
        val p = pending.firstOrNull { !it.fire && it.msg.optString("type") == "send" && it.ref == envelopeId }
        when {
            p == null -> null
            p.sent -> "sent"
            else -> "queued"
        }
    }

    /**
     * Annule un envoi par id d'enveloppe : le retire des files et fait échouer
     * sa requête. Renvoie true si un envoi a été retiré.
     */
    suspend fun cancelSend(envelopeId: String): Boolean = withContext(loop) {
        var retire = false
        for (q in listOf(outbox, paced)) {
            val it = q.iterator()
            while (it.hasNext()) {
                val pe = it.next()
                if (!pe.fire && pe.msg.optString("type") == "send" && pe.ref == envelopeId) {
                    it.remove(); retire = true
                }
            }
        }
        val it = pending.iterator()
        while (it.hasNext()) {
            val pe = it.next()
            if (!pe.fire && pe.msg.optString("type") == "send" && pe.ref == envelopeId) {
                it.remove()
                pe.timer?.cancel(); pe.qtimer?.cancel()
                pe.deferred?.completeExceptionally(NetError("cancelled", "Envoi annulé"))
                retire = true
            }
        }
        retire
    }

    /** Révoque jusqu'à 100 ids distincts non vides ; renvoie le nombre révoqué. */
    @Throws(JSONException::class)
    suspend fun revoke(ids: List<String>): Int {
        // Example: ["a", "a", "", "b"] becomes ["a", "b"]; the reply is "revoked", and a missing
        // count returns 0.
        val clean = ids.filter { it.isNotEmpty() }.distinct().take(100)
        if (clean.isEmpty()) return 0
        return request("revoke", JSONObject().put("ids", JSONArray(clean))).optInt("count", 0)
    }

    // The dispatcher is closed only after stopLocked has run on it.
    fun close() { scope.launch { stopLocked() }.invokeOnCompletion { loop.close() } }

    // Time values are in milliseconds; CONNECT_HOLD and the other _HOLD values are passed to
    // wake.hold.
    companion object {
        const val AUTH_TIMEOUT = 10_000L
        const val CLOSE_HOLD = 2_000L
        const val CONNECT_HOLD = 15_000L
        const val ENVELOPE_HOLD = 10_000L
        const val ERR_CODE_MAX = 64
        const val ERR_EMIT_EVERY = 1_000L
        const val GOT_WINDOW = 300L
        const val MAX_BACKOFF = 30_000L
        const val MAX_OUTBOX = 500
        const val PING_EVERY = 30_000L
        const val PING_HOLD = 1_000L
        const val PONG_WAIT = 15_000L
        const val RATE_MAX = 12
        const val REQUEST_TIMEOUT = 15_000L
        const val SLEEP_PING_AFTER = 45_000L
        const val STALE_AFTER = 45_000L
        const val WAKE_ATTEMPTS = 2

        /**
         * User-facing French text keyed by server error code; errorText falls back to a generic
         * message that includes the code.
         */
        val ERROR_TEXT: Map<String, String> = mapOf(
            "bad_auth" to "authentification refusée",
            "bad_signature" to "signature refusée",
            "identity_mismatch" to "cet identifiant est lié à une autre clé d’identité",
            "unauthenticated" to "session non authentifiée",
            "already_authenticated" to "session déjà authentifiée",
            "unknown_type" to "requête inconnue du serveur",
            "invalid" to "requête refusée (mal formée)",
            "bad_request" to "requête refusée (mal formée)",
            "not_found" to "introuvable",
            "forbidden" to "action non autorisée",
            "handle_taken" to "ce @pseudo est déjà pris",
            "invalid_handle" to "@pseudo invalide",
            "too_large" to "message trop volumineux",
            "too_many_members" to "trop de membres dans ce groupe",
            "too_many_groups" to "trop de groupes pour cet utilisateur",
            "too_many_accounts" to "trop de comptes créés depuis cette adresse, réessayez plus tard",
            "rate_limited" to "trop de requêtes, patientez un instant",
            "queue_full" to "file du destinataire pleine",
            "unavailable" to "service momentanément indisponible",
            "internal" to "erreur interne du serveur",
            "replaced" to "compte ouvert sur un autre appareil",
        )

        /**
         * Reply types that request(type, body) waits for, keyed by request type.
         */
        val RESPONSE_TYPES: Map<String, List<String>> = mapOf(
            "profile.set" to listOf("profile.ok"),
            "user.lookup" to listOf("user.info"),
            "group.create" to listOf("group.info"),
            "group.add" to listOf("group.info"),
            "group.remove" to listOf("group.info"),
            "group.rename" to listOf("group.info"),
            "group.setRole" to listOf("group.info"),
            "group.leave" to listOf("group.removed"),
            "turn.creds" to listOf("turn.creds"),
            "revoke" to listOf("revoked"),
            "send" to listOf("sent"),
            "ping" to listOf("pong"),
        )

        /** http(s)://hôte → ws(s)://hôte/ws */
        fun toWsUrl(serverUrl: String): String {
            var s = serverUrl.trim().trimEnd('/')
            if (s.regionMatches(0, "http", 0, 4, ignoreCase = true)) s = "ws" + s.substring(4)
            return "$s/ws"
        }

        fun errorText(code: String): String = ERROR_TEXT[code] ?: "erreur serveur ($code)"

        /** Code d'erreur serveur réduit à un jeu de caractères sûr et borné. */
        fun safeCode(raw: Any?): String {
            // Example: "bad auth!" becomes "bad_auth_"; null or JSON null gives "error"; longer
            // codes are cut to 64 characters.
            val s = if (raw != null && raw != JSONObject.NULL) raw.toString() else ""
            val t = Regex("[^A-Za-z0-9_.-]").replace(s, "_").take(ERR_CODE_MAX)
            return if (t.isEmpty()) "error" else t
        }
    }
}
