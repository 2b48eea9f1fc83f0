package com.syrodex.app.core

import com.syrodex.app.contract.CallBridge
import com.syrodex.app.contract.CallDeps
import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.CryptoFacade
import com.syrodex.app.contract.Group
import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.PinOpts
import com.syrodex.app.contract.PinResult
import com.syrodex.app.contract.Profile
import com.syrodex.app.contract.ServerEvent
import com.syrodex.app.contract.SignalCtx
import com.syrodex.app.contract.Timer
import com.syrodex.app.crypto.Codec
import com.syrodex.app.crypto.CryptoException
import com.syrodex.app.profile.ProfileSync
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/** Erreur de flux chat (code stable + message lisible FR). */
class ChatError(val code: String, override val message: String = code) : Exception(message)

class ChatEngine(
    internal val store: AppStore,
    internal val net: SyrodexNet,
    internal val crypto: CryptoFacade,
    @Volatile var calls: CallBridge?,
    internal val now: () -> Long,
) {
    constructor(store: AppStore, net: SyrodexNet, crypto: CryptoFacade, calls: CallBridge?) :
        this(store, net, crypto, calls, System::currentTimeMillis)

    // Délais en millisecondes, plafonds en nombre d’éléments.
    companion object {
        // 8 000 ms, so 8 s.
        const val ARRIVAL_GRACE = 8_000L
        // 21 600 000 ms, so 6 h between catch-up requests.
        const val CATCHUP_BACKOFF = 21_600_000L
        const val CATCHUP_MAX = 2000
        // 120 000 ms, so 2 min.
        const val KEY_REQ_EVERY = 120_000L
        const val KEY_REQ_GRACE = 2_000L
        const val KEY_REQ_MAX = 5
        const val MAX_PENDING_ENV = 200
        // 30 000 ms, so 30 s.
        const val PURGE_EVERY = 30_000L
        /**
         * Exactly 16 lowercase hex characters with nothing around them, so uppercase hex or
         * padding is rejected.
         */
        val KID_RE = Regex("^[0-9a-f]{16}$")

        // Erreur typée vers un texte affichable, d'après le code de `NetError` ou de `ChatError`.
        // Un code inconnu affiche le message de l'exception, à défaut le code, à défaut "Erreur".
        fun errorText(e: Throwable?): String = when (val code = (e as? NetError)?.code ?: (e as? ChatError)?.code) {
            "offline" -> "Hors ligne"
            "timeout" -> "Pas de réponse du serveur"
            "too_large" -> "Message trop volumineux"
            "queue_full" -> "File du destinataire pleine"
            "unknown_contact" -> "Contact inconnu"
            "no_group_key" -> "Clé de groupe non reçue : elle a été redemandée à l’administrateur, réessayez dans un instant"
            "unverified_contact" -> "Clé de ce contact non vérifiable : rien n’a été envoyé"
            "not_found" -> "Destinataire introuvable"
            "forbidden" -> "Envoi refusé : seuls les administrateurs publient dans ce canal"
            else -> e?.message ?: code ?: "Erreur"
        }

        // Échec transitoire côté réseau : hors ligne, timeout ou file d'attente pleine.
        fun isTransient(e: Throwable?): Boolean = when ((e as? NetError)?.code) {
            "offline", "timeout", "queue_full", "outbox_full" -> true
            else -> false
        }

        // Même notion pour une résolution de handle, en comptant aussi la limitation de débit.
        fun isLookupTransient(e: Throwable?): Boolean =
            isTransient(e) || (e as? NetError)?.code == "rate_limited"

        /**
         * A null object gives null, not an empty profile. A missing or non-string "id" becomes "",
         * and any other field that is absent, JSON null or not a string becomes null.
         */
        fun profileFrom(u: JSONObject?): Profile? {
            if (u == null) return null
            return Profile(
                (u.opt("id") as? String) ?: "",
                u.opt("handle") as? String,
                u.opt("displayName") as? String,
                u.opt("identityPub") as? String,
                u.opt("dhPub") as? String,
                u.opt("dhSig") as? String
            )
        }

        // Handles saisis : séparés par virgules, points-virgules ou espaces, normalisés via
        // AppStore, dédupliqués, vides ignorés.
        fun parseHandles(text: String): List<String> {
            val out = ArrayList<String>()
            for (p in text.split(Regex("[\\s,;]+"))) {
                val h = AppStore.normalizeHandle(p)
                // The empty check drops the blank piece that split yields for leading or trailing
                // separators. Dedup keeps the first occurrence in order, so " a, b;a" gives [a, b]
                // if normalization leaves them unchanged.
                if (h.isNotEmpty() && h !in out) out.add(h)
            }
            return out
        }
    }

    private data class KeyReq(val at: Long, val n: Int)

    internal class Retry(var n: Int, var job: Job?)

    private data class Tomb(val by: String, val key: String)

    // Queue sequentielle unique : le travail async passe par ctx.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "syrodex-chat").apply { isDaemon = true }
    }
    /**
     * One thread runs one coroutine step at a time, so state touched only from ctx needs no locks.
     */
    internal val ctx = executor.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps a failed child from cancelling the scope and its other jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + ctx)
    /** Boucle de traitement unique : un traitement à la fois. */
    internal val chain = Mutex()

    // Capacite Int.MAX pour ne jamais perdre un evenement.
    internal val inbox = Channel<ServerEvent>(Channel.UNLIMITED)
    private var ackJob: Job? = null
    private var gotJob: Job? = null
    private var purgeJob: Job? = null
    private var opsJob: Job? = null
    private var pendingEnvJob: Job? = null
    internal var current: String? = null
    private var started = false
    private var queueFullToastAt = 0L

    /** Événements par lesquels le moteur parle à l’UI (dialogues, toasts). */
    private val _notices = MutableSharedFlow<ChatNotice>(extraBufferCapacity = 256)
    val notices: SharedFlow<ChatNotice> = _notices.asSharedFlow()
    /**
     * Drops the notice instead of suspending when subscribers leave 256 notices undelivered; with
     * no subscriber the notice is simply lost.
     */
    internal fun notice(n: ChatNotice) { _notices.tryEmit(n) }
    fun alert(title: String, body: String) = notice(ChatNotice.Alert(title, body))
    private fun toast(t: String) = notice(ChatNotice.Toast(t))

    private val clock = Logic.TsClock(now)
    // ---- état en mémoire ----
    private var foreground = true
    /**
     * LinkedHashMap keeps conversations in insertion order, and LinkedHashSet keeps each set's ids
     * in that order.
     */
    private val ackQueue = LinkedHashMap<String, LinkedHashSet<String>>()
    // Enveloppes de clé en attente du déchiffrement de l’enveloppe
    // contenante, groupées par conversation.
    private val pendingKeys = HashMap<String, MutableList<Pair<String, JSONObject>>>()
    private val pendingEnv = ArrayList<JSONObject>()
    /** Membres en attente d’arrivée (ajout optimiste) — conv → sources. */
    internal val myAdds = HashMap<String, MutableSet<String>>()
    /** Membres qu’on veut retirer une fois leur arrivée confirmée — conv → cibles. */
    internal val myRemovals = HashMap<String, MutableSet<String>>()
    private val arrivals = HashMap<String, Job>()
    private val keyReq = HashMap<String, KeyReq>()
    internal val keyReqTimers = HashMap<String, Job>()
    private val catchUpAsked = HashMap<String, Long>()  // conv → dernier maxTs demandé
    internal val catchUpTimers = HashMap<String, Job>()
    private val catchUpAt = HashMap<String, Long>()     // conv → dernière demande
    private val keyAnswers = HashMap<String, Long>()    // user → dernière réponse de clé
    private val refreshedAt = HashMap<String, Long>()   // user → dernière auto-MAJ de profil déclenchée
    private val rejectedAt = HashMap<String, Long>()    // conv → dernière notif de refus
    private val gotQueue = ArrayList<String>()
    internal val inflight = HashSet<String>()
    internal val retries = HashMap<String, Retry>()
    private val opsBusy = HashSet<String>()
    private val leftGroups = HashSet<String>()
    /**
     * Keeps insertion order, so iteration starts with the oldest entry.
     */
    private val tombs = LinkedHashMap<String, Tomb>()
    // ---- helpers ----
    internal fun nextTs(): Long = clock.next()
    internal val me: String get() = store.session()?.userId ?: ""
    fun getMe(): String = me
    internal fun str(o: JSONObject, k: String): String? = o.str(k)
    internal fun bool(o: JSONObject, k: String): Boolean = o.bool(k)
    internal fun strings(a: JSONArray): List<String> = a.strings()
    /**
     * Couche de sync de profil. Le moteur lui fournit le scope dont ses coroutines
     * s’annulent, l’horloge et l’envoi bloquant.
     */
    internal val profile = ProfileSync(store, object : ProfileSync.Port {
        override val scope get() = this@ChatEngine.scope
        override fun nextTs() = this@ChatEngine.nextTs()
        override suspend fun sendDm(to: String, payload: JSONObject) =
            this@ChatEngine.profileSend { rid -> this@ChatEngine.sendDm(to, payload, rid) }
        override suspend fun sendGm(groupId: String, payload: JSONObject) =
            this@ChatEngine.profileSend { rid -> this@ChatEngine.sendGm(groupId, payload, rid) }
    }, now)
    /**
     * Envoi bloquant de la couche profil : échoue hors ligne ([NetError] « offline »), sinon
     * réserve un requestId et attend le bloc au plus 60 s.
     */
    private suspend fun profileSend(block: suspend (requestId: String) -> String) {
        withContext(ctx) {
            // Checked before a requestId is reserved, so an offline failure never leaves one to
            // cancel.
            if (!net.isReady) throw NetError("offline", "Hors ligne")
            val rid = crypto.uuid()
            try {
                // 60 000 ms, so 60 s. Running on ctx keeps the block on the single chat thread.
                withTimeout(60_000) { block(rid) }
            } catch (e: TimeoutCancellationException) {
                // Libère le requestId, puis relève une NetError à la place de
                // l’exception de timeout interne.
                net.cancelSend(rid)
                throw NetError("timeout", "Pas de réponse du serveur")
            }
        }
    }

    // Regroupe le réseau, l'executor, le stockage et les tâches de fond.
    // - `scope`/`chain` : un Mutex qui sérialise le TRAITEMENT des événements
    //   entrants, sans bloquer de thread pendant les suspensions ;
    // - `inbox` est le bus des événements serveur (collecteur -> boucle de
    //   traitement). Capacité ILLIMITÉE : l'envoi du collecteur ne se
    //   suspend pas.
    // Cycle de vie : `start()` lance les collecteurs ;
    // `shutdown()` annule le scope et ferme inbox/executor.

    // Idempotent : seul le premier appel lance les coroutines.
    // UNDISPATCHED : le collecteur s'inscrit sur le flux d'événements avant
    // que start() ne rende la main. Il ne fait qu'enfiler dans `inbox`.
    // La boucle de traitement exécute chaque événement sous le Mutex `chain`.
    fun start() {
        if (started) return
        started = true
        // Le collecteur n'enfile que dans `inbox` (capacité illimitée).
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            net.events.collect { inbox.send(it) }
        }
        scope.launch {
            for (e in inbox) {
                try {
                    // Une exception sur un événement ne termine pas la boucle ;
                    // si la coroutine est annulée, rethrowIfStopped la relance.
                    when (e) {
                        is ServerEvent.Ready -> {
                            if (e.profile.length() > 0) {
                                // A non-empty profile in Ready only triggers the update; the
                                // cached net.lastProfile wins over the one carried by the event.
                                store.setMe(net.lastProfile ?: e.profile)
                            }
                            // Taking chain makes onReady wait for any envelope or group change in
                            // progress and never interleave with one.
                            chain.withLock { onReady(e.groups) }
                        }
                        is ServerEvent.Envelope -> chain.withLock { onEnvelope(e.env) }
                        is ServerEvent.GroupInfo -> chain.withLock { applyGroupInfo(e.g) }
                        is ServerEvent.GroupRemoved -> chain.withLock { onGroupRemoved(e.id) }
                        is ServerEvent.Error -> {
                            // Avant la ready, l'erreur est affichée comme un refus
                            // d'authentification ; après, toute erreur sauf
                            // `rate_limited` est affichée comme erreur serveur.
                            if (!net.isReady) {
                                // take(200) caps the server text at 200 characters in both toasts.
                                toast("Authentification refusée : " + e.msg.take(200))
                            } else if (e.code != "rate_limited") {
                                toast("Serveur : " + e.msg.take(200))
                            }
                        }
                    }
                } catch (_: Exception) {
                    // The catch also receives CancellationException; this check lets cancellation
                    // end the loop instead of it being swallowed.
                    rethrowIfStopped()
                }
            }
        }
        // Init de fond : mémorise les départs de groupes en attente, purge,
        // puis démarre la synchro du profil.
        scope.launch {
            for (op in store.pendingOps()) str(op, "leave")?.let { leftGroups.add(it) }
            // Runs only after every pending leave has been recorded in leftGroups.
            purgeTick()
            profile.start()
        }
    }

    // Relance une CancellationException si la coroutine appelante est annulée.
    private suspend fun rethrowIfStopped() {
        kotlin.coroutines.coroutineContext.ensureActive()
    }

    // Arrête la synchro du profil, annule le scope et ferme inbox et executor.
    fun shutdown() {
        profile.stop()
        // started is never reset, so start() after shutdown() does nothing and the engine cannot
        // be restarted.
        scope.coroutineContext[Job]?.cancel()
        // Events still queued in inbox when it closes are never processed.
        inbox.close()
        executor.shutdown()
    }

    // L'UI pousse son état ; il est appliqué dans le scope de l'engine.
    // Au passage au premier plan, seeCurrent() est appelé.
    fun setForeground(focused: Boolean) {
        scope.launch {
            // The flag changes only once this coroutine runs on the engine thread, not when
            // setForeground returns.
            foreground = focused
            if (focused) seeCurrent()
        }
    }

    // ---------- conversations ----------
    fun openConvo(convId: String) {
        scope.launch {
            // Unknown conversation ids leave the current conversation unchanged.
            if (store.convoJson(convId) == null) return@launch
            current = convId
            store.clearMissed(convId)
            purgeTick()
            seeCurrent()
        }
    }

    fun closeConvo(convId: String? = null) {
        scope.launch {
            // Null closes whatever is open; otherwise only a matching conversation is closed.
            if (convId == null || current == convId) current = null
        }
    }

    fun markSeen(convId: String) {
        scope.launch {
            current = convId
            seeCurrent()
        }
    }

    fun groupName(id: String): String {
        val g = store.groupJson(id)
        if (g != null) {
            val n = g.str("name")
            if (n != null && n.isNotEmpty()) return n
        }
        val c = store.convoJson("g:$id")
        val t = c?.str("title")
        // The group record's name wins, then the conversation title, then a fixed label.
        return if (t != null && t.isNotEmpty()) t else "Groupe"
    }

    private fun addSystemLine(cid: String, text: String) {
        val ts = now()
        val m = JSONObject()
            .put("id", crypto.uuid())
            .put("from", getMe())
            .put("text", text)
            .put("ts", ts)
            .put("at", ts)
            .put("dir", "in")
            .put("status", "received")
            .put("sys", true)
        Logic.expiryOfSystemLine(store.timerOf(cid), ts)?.let { m.put("expiresAt", it) }
        store.addMessage(cid, m)
    }

    // ---------- reconnect orchestration ----------

    private suspend fun onReady(groups: JSONArray) {
        val have = HashSet<String>()
        for (g in groups.objects()) {
            val gid = g.str("id") ?: continue
            have.add(gid)
            applyGroupInfo(g)
        }
        // Groups stored locally but absent from the server list are treated as removed.
        for (gid in store.groupIds()) if (gid !in have) onGroupRemoved(gid)
        replayPendingEnv()
        runOps()
        resendPending()
        profile.onReady()
    }

    private fun resendPending() {
        for ((convId, m) in store.pendingOutgoing()) {
            val id = m.optString("id")
            // Messages already being delivered are skipped so they are not sent twice.
            if (id in inflight) continue
            // Any scheduled retry is cancelled because the message is being resent now.
            retries[id]?.let { it.job?.cancel(); it.job = null }
            val c = store.convoJson(convId)
            // A message whose conversation is gone or has been left is marked failed instead of
            // sent.
            if (c == null || c.bool("left")) { store.patchMessage(id, JSONObject().put("status", "failed")); continue }
            scope.launch { deliver(c, m) }
        }
    }

    // ---------- queued operations ----------
    fun queueOp(item: JSONObject): JSONObject {
        // The id is set before storing so the stored op and the launched run share it.
        if (!item.has("id")) item.put("id", crypto.uuid())
        val result = store.addOp(item)
        scope.launch { runOp(result) }
        return result
    }

    private fun runOps() {
        for (t in store.pendingOps()) scope.launch { runOp(t) }
    }

    private suspend fun runGkeyOp(t: JSONObject) {
        val g = t.getJSONObject("gkey")
        val groupId = g.optString("group")
        val user = g.optString("user")
        val kid = g.optString("kid")
        val grp = store.groupJson(groupId)
        val cur = store.currentGroupKey(groupId)
        // A queued key op for an older kid is dropped once the group key has rotated, so a
        // superseded key is never sent.
        if (grp == null || cur == null || cur.first != kid) return
        // The key only goes to a recipient who is still attested.
        if (!store.isAttested(groupId, user)) return
        // The recipient is left out of the member list carried in the key payload.
        val recipients = Logic.keyRecipients(grp, store.attestedOf(groupId), getMe()).filter { it != user }
        val key = JSONObject()
            .put("t", "gkey").put("group", groupId).put("kid", kid)
            .put("key", cur.second)
            .put("timer", Logic.timerJson(store.timerOf("g:$groupId")))
            .put("members", JSONArray(recipients))
            .put("ts", g.opt("ts"))
        sendPayloadDm(user, key, t.optString("id"))
    }

    private suspend fun runOp(t: JSONObject) {
        // Ops with no id, or already running in another pass, are skipped and stay stored; this
        // early return also skips onGkeyDone.
        val id = t.optString("id"); if (id.isEmpty() || opsBusy.contains(id)) return
        opsBusy.add(id)
        try {
            // The target is read lazily, only in the payload branch.
            val revoke = t.optJSONArray("revoke"); val leave = str(t, "leave"); val to = { t.optJSONObject("to") }
            if (revoke != null) {
                net.revoke(strings(revoke))
            } else if (leave != null) {
                net.request("group.leave", JSONObject().put("groupId", leave))
                leftGroups.remove(leave)
            } else if (t.optJSONObject("gkey") != null) {
                runGkeyOp(t)
            } else {
                val to0 = to()
                if (to0 != null && str(to0, "user") != null) {
                    sendPayloadDm(str(to0, "user")!!, t.getJSONObject("payload"), id)
                } else if (to0 != null && str(to0, "group") != null) {
                    val g = str(to0, "group")!!
                    // A group no longer in the store gets no send, yet the op is still removed
                    // below as done.
                    if (store.groupJson(g) != null) sendPayloadGm(g, t.getJSONObject("payload"), id)
                }
            }
            // An op is removed only after its handler returns without throwing.
            store.removeOp(id)
        } catch (e: Exception) {
            rethrowIfStopped()
            val code = (e as? NetError)?.code ?: (e as? ChatError)?.code
            // Permanent = non-transient and not a missing group key. A missing
            // group key is kept and retried like a transient failure.
            val permanent = !isTransient(e) && code != "no_group_key"
            if (!permanent) {
                // Keep the op; unless offline, re-arm the drain job after a backoff
                // so it still retries when nothing else triggers a run.
                if (code != "offline" && opsJob == null) {
                    // The delay is always that of attempt 1. opsJob is cleared before runOps so a
                    // failure inside it can arm the next retry.
                    opsJob = scope.launch { delay(Logic.retryDelay(1)); opsJob = null; runOps() }
                }
            } else {
                // Permanent → drop the op. Notify only for a queued payload, and not
                // on a not_found race.
                val g = str(t, "leave")
                if (g != null) leftGroups.remove(g)
                store.removeOp(id)
                if (t.has("payload") && code != "not_found") {
                    toast("Non transmis : ${errorText(e)}")
                }
            }
        } finally {
            opsBusy.remove(id)
            // Runs after every gkey op that got past the busy check, whether it succeeded, failed
            // or was dropped.
            if (t.has("gkey")) profile.onGkeyDone()
        }
    }

    /**
     * TOFU verification of a received profile: pins it through the store and
     * reports the outcome, warning on a key change and, at most once a minute
     * per profile, on a rejected profile that carries a dhSig.
     */
    private suspend fun pinVerified(u: JSONObject?, expectedId: String?, known: Boolean = false): PinResult {
        val p = profileFrom(u) ?: return PinResult.Rejected("bad_profile")
        val res = store.pinContact(p, PinOpts(expectedId, known))
        when (res) {
            is PinResult.Rejected -> {
                // The throttle key is expectedId when given, otherwise the profile's own id.
                val k = expectedId ?: p.id; val now = now()
                // Without a dhSig the profile claimed no key we failed to verify: reject silently.
                if (u != null && (u.opt("dhSig") == null || u.opt("dhSig") == JSONObject.NULL)) return res
                val last = rejectedAt[k] ?: 0L
                // The first rejection finds 0 and is shown. Repeats within 60 s stay silent.
                if (now - last > 60_000L) {
                    // Clearing the whole map bounds its size, but lets every profile warn again at
                    // once.
                    if (rejectedAt.size > 500) rejectedAt.clear()
                    rejectedAt[k] = now
                    toast("Profil refusé : le serveur a présenté une clé non vérifiable pour ${store.nameOf(k)}")
                }
                return res
            }
            is PinResult.KeyChanged -> { warnKeyChange(p.id); return res }
            is PinResult.Pinned -> return res
        }
    }

    // ── Contact ─────────────────────────────────────────────────────────

    /** Contact retenu par pinVerified, ou null si rejeté. */
    private fun contactOf(r: PinResult): Contact? = when (r) {
        is PinResult.Pinned -> r.contact
        is PinResult.KeyChanged -> r.contact
        is PinResult.Rejected -> null
    }

    /** user.lookup → objet user (ou null si absent) : une seule requête. */
    private suspend fun lookupUser(query: JSONObject): JSONObject? =
        net.request("user.lookup", query).optJSONObject("user")

    /**
     * Rafraîchit la clé TOFU d'un contact (1×/60 s par contact). true =>
     * la clé a changé.
     */
    private suspend fun refreshContact(id: String): Boolean {
        val t = now()
        // An unknown id reads as 0L, so the first call always refreshes. For example, if the last
        // refresh was at 10_000, the next one runs from 70_000.
        if (t - (refreshedAt[id] ?: 0L) < 60_000) return false
        // Plafond en nombre d'entrées : le vidage tient lieu d'éjection d'un
        // cache borné.
        if (refreshedAt.size > 500) refreshedAt.clear()
        // The time is marked before the lookup suspends. A failed or rejected lookup still uses up
        // the 60 s window, and an overlapping call returns false.
        refreshedAt[id] = t
        val known = store.contactJson(id)?.str("dhPub")
        val u = lookupUser(JSONObject().put("userId", id))
        val contact = contactOf(pinVerified(u, expectedId = id)) ?: return false
        return contact.dhPub != known
    }

    /** Alerte : la clé de sécurité d'un contact a changé. */
    private fun warnKeyChange(id: String) {
        toast("Attention : la clé de sécurité de ${store.nameOf(id)} a changé")
        notice(ChatNotice.Alert(
            "Clé de sécurité modifiée",
            "${store.nameOf(id)} : vérifiez l’empreinte avant de continuer."))
    }

    /** Accepte explicitement la nouvelle clé d'un contact qui en avait signalé une. */
    public suspend fun acceptKeyChange(userId: String) = withContext(ctx) {
        // Sans changement signalé, rien à accepter.
        if (store.contact(userId)?.keyChange == null) return@withContext
        store.acceptKeyChange(userId)
        addSystemLine(store.ensureConvo("dm", userId, null).optString("id"), "Nouvelle clé de sécurité acceptée.")
    }

    // ── Groupes ─────────────────────────────────────────────────────────

    private fun opHas(map: HashMap<String, MutableSet<String>>, gid: String, uid: String): Boolean =
        map[gid]?.contains(uid) == true

    internal fun opAdd(map: HashMap<String, MutableSet<String>>, gid: String, uid: String) {
        (map.getOrPut(gid) { hashSetOf() }).add(uid)
    }

    // Empty sets are dropped so the map keeps no dead groups. The result is true only if uid was
    // actually marked.
    internal fun opTake(map: HashMap<String, MutableSet<String>>, gid: String, uid: String): Boolean {
        val set = map[gid] ?: return false
        if (!set.remove(uid)) return false
        if (set.isEmpty()) map.remove(gid)
        return true
    }

    private fun groupWord(g: JSONObject?) = if (g?.str("kind") == "channel") "canal" else "groupe"

    /**
     * Applique une info serveur de groupe : remplace les membres par la
     * liste reçue et crée la conversation si absente.
     */
    internal suspend fun applyGroupInfo(g: JSONObject) {
        val gid = g.str("id") ?: return
        val serverMembers = g.optJSONArray("members") ?: return
        // Groupe quitté : ne pas le regarnir.
        if (gid in leftGroups) return

        // Read before setGroup overwrites it, otherwise the diff would compare the new list with
        // itself.
        val previous = store.groupJson(gid) // base pour le diff des retraits
        val kept = JSONArray()
        val seen = hashSetOf<String>()
        // Plafond de 1000 entrées traitées ; id validé avant tout usage.
        for (m in serverMembers.objects().take(1000)) {
            val mid = m.str("id") ?: continue
            // seen.add is false on repeats, so the first occurrence and its role win.
            if (!Logic.USER_ID_RE.matches(mid) || !seen.add(mid)) continue // doublons, ids invalides
            val role = m.str("role")
            kept.put(JSONObject()
                .put("id", mid)
                .put("role", if (role == "owner" || role == "admin") role else "member"))
            // Our own id is never pinned.
            if (mid != me) pinVerified(m, expectedId = mid) // TOFU
        }
        // pinVerified a pu suspendre : revérifier avant d'écrire.
        if (gid in leftGroups) return
        val kind = if (g.str("kind") == "channel") "channel" else "group"
        // A null or empty name becomes "Groupe", then it is cut to 120 chars.
        val name = (g.str("name") ?: "").ifEmpty { "Groupe" }.take(120)
        // Rôle dérivé de la liste des membres retenus.
        val myRole = Logic.roleOf(JSONObject().put("members", kept), me) ?: "member"
        store.setGroup(JSONObject()
            .put("id", gid)
            .put("kind", kind)
            .put("name", name)
            .put("role", myRole)
            .put("members", kept))
        val cid = store.ensureConvo(kind, gid, name).optString("id")

        // Diff des membres : ligne join/leave + changement d'état de la clé.
        val g2 = store.groupJson(gid)!!
        // On the first info for a group there is no previous copy, so the diff is empty and
        // initial members produce no join lines.
        val diff = previous?.let { Logic.memberDiff(it, g2, me) }
            ?: Logic.Diff(emptyList(), emptyList())
        // Seuls les retraits que nous avons faits nous-mêmes (myRemovals)
        // comptent comme volontaires.
        val trusted = diff.removed.filter { uid -> opTake(myRemovals, gid, uid) }
        noteMemberChanges(g2, cid, diff, trusted)
        // Clé de groupe : suit les changements de membres.
        maintainGroupKey(g2, diff, trusted)

        // Rejouer les clés de groupe mises en attente.
        for ((fromId, payload) in pendingKeys.remove(gid) ?: emptyList()) {
            acceptGroupKey(fromId, payload)
        }
        // Repêcher l'historique gardé par le serveur.
        scheduleCatchUp(gid)
    }

    private fun noteMemberChanges(g: JSONObject, cid: String, diff: Logic.Diff, removedByMe: List<String>) {
        val gid = g.optString("id")
        // retraits : ligne système + retrait des attestations
        if (diff.removed.isNotEmpty()) store.noteRemoved(gid, diff.removed)
        // Any pending arrival judgment for the member ends before its attestation is dropped.
        for (u in diff.removed) {
            flushArrival(gid, u)
            store.unattest(gid, listOf(u))
            opTake(myAdds, gid, u)
            catchUpAsked.remove("$gid|$u")
            addSystemLine(cid, if (u in removedByMe) "Vous avez retiré ${store.nameOf(u)}"
                               else "${store.nameOf(u)} ne fait plus partie du ${groupWord(g)}")
        }
        // Pruned once after all removals, not once per member.
        if (diff.removed.isNotEmpty()) profile.prune()
        // arrivées inconnues : échéance de 8 s pour juger la provenance
        for (u in diff.added) {
            // My own adds and members who are already attested get no timer. At most one timer
            // exists per gid|uid.
            if (opHas(myAdds, gid, u) || store.isAttested(gid, u)) continue
            val k = "$gid|$u"
            if (k in arrivals) continue
            arrivals[k] = scope.launch { delay(ARRIVAL_GRACE); flushArrival(gid, u) }
        }
    }

    /**
     * Échéance d'un arrivant en attente : s'il n'est toujours pas attesté,
     * une ligne système le signale comme non vérifié.
     */
    private fun flushArrival(gid: String, u: String) {
        // A null result means it was already flushed or cancelled, so a second call does nothing.
        // Cancel stops the timer when the flush comes early, as on removal.
        val job = arrivals.remove("$gid|$u") ?: return
        job.cancel()
        if (store.isAttested(gid, u)) return
        val c = store.convoJson("g:$gid") ?: return
        if (c.bool("left")) return
        val cid = c.optString("id")
        addSystemLine(cid, "${store.nameOf(u)} apparaît dans la liste des membres " +
            "sans avoir été annoncé par un administrateur " +
            "— non vérifié, la clé ne lui est pas envoyée")
    }
    private fun cancelArrival(gid: String, u: String) { arrivals.remove("$gid|$u")?.cancel() }

    /**
     * Après un changement de membres : obtient la clé si elle manque, sinon
     * la renouvelle après un retrait (owner, ou admin auteur du retrait).
     */
    private fun maintainGroupKey(g: JSONObject, diff: Logic.Diff, removedByMe: List<String>) {
        val gid = g.optString("id")
        // Without a current key there is nothing to renew, so it fetches one instead.
        if (store.currentGroupKey(gid) == null) { ensureGroupKey(g); return }
        val myRole = Logic.roleOf(g, me)
        if (myRole != "owner" && myRole != "admin") return
        if (diff.removed.isEmpty()) return
        // An owner renews after any removal. An admin renews only when the removal was its own.
        if (myRole != "owner" && removedByMe.isEmpty()) return   // admin : seulement pour ses propres retraits
        rekey(g)
    }

    /**
     * Sans clé courante : demande la clé s'il existe des destinataires pour
     * la demande, sinon en génère une si je gère le groupe.
     */
    private fun ensureGroupKey(g: JSONObject) {
        val gid = g.optString("id")
        if (store.currentGroupKey(gid) != null) return
        // Asking for the existing key comes before generating one.
        if (Logic.keyRequestTargets(g, me, 1).isNotEmpty()) {
            scheduleKeyRequest(gid, 5_000)
            return
        }
        if (Logic.isManager(g, me)) rekey(g)
    }

    /** Programme une demande de clé différée, une seule à la fois par groupe. */
    private fun scheduleKeyRequest(gid: String, minDelayMs: Long) {
        if (gid in keyReqTimers) return
        keyReqTimers[gid] = scope.launch {
            delay(minDelayMs)
            // Removed before the request so that requestGroupKey can schedule the next one,
            // because scheduleKeyRequest returns early while the gid is still present.
            keyReqTimers.remove(gid)
            requestGroupKey(gid)
        }
    }

    /** Demande la clé du groupe aux destinataires choisis, au plus une salve toutes les 2 min. */
    internal fun requestGroupKey(gid: String) {
        val g = store.groupJson(gid) ?: return
        if (gid in leftGroups) return
        // Having a key is not enough to stop here. The request still goes out while pending
        // messages remain for this group.
        if (store.currentGroupKey(gid) != null && store.pendingGmCount(gid) == 0) return   // plus rien à secourir
        val t = now()
        val kr = keyReq[gid] ?: KeyReq(0, 0)
        // Waits until 500 ms past the end of the 2-minute window. For example, with the last salvo
        // at 1 000 and t = 61 000, the delay is 1 000 + 120 000 − 61 000 + 500 = 60 500 ms.
        if (t - kr.at < KEY_REQ_EVERY) { scheduleKeyRequest(gid, kr.at + KEY_REQ_EVERY - t + 500); return }
        val targets = Logic.keyRequestTargets(g, me, kr.n)
        if (targets.isEmpty()) return
        keyReq[gid] = KeyReq(t, kr.n + 1)
        for (uid in targets) scope.launch {
            try {
                sendPayloadDm(uid, JSONObject().put("t", "gkey.req").put("group", gid).put("ts", nextTs()), null, 3600)
            } catch (e: Exception) { rethrowIfStopped() }
        }
        // Follow-ups stop once five salvos have been sent. kr.n is the attempt index handed to
        // keyRequestTargets.
        if (kr.n + 1 < KEY_REQ_MAX) scheduleKeyRequest(gid, 121_000)
    }

    /**
     * Membres non vérifiés à re-vérifier : hors moi, hors attestés, hors
     * arrivées en attente (si [skipPending]) et hors membres questionnés
     * depuis moins de 6 h.
     */
    private fun catchUpCandidates(g: JSONObject, t: Long, skipPending: Boolean): List<String> {
        val gid = g.optString("id")
        return (g.optJSONArray("members")?.objects() ?: emptyList())
            .mapNotNull { it.str("id") }
            .filter { it != me &&
                !store.isAttested(gid, it) &&
                !(skipPending && "$gid|$it" in arrivals) &&
                (catchUpAsked["$gid|$it"]?.let { a -> t - a >= CATCHUP_BACKOFF } ?: true) }
    }

    /** Jusqu'à 3 owners attestés (à défaut, admins attestés) à interroger. */
    private fun catchUpTargets(g: JSONObject): List<String> {
        val gid = g.optString("id")
        val attested = store.attestedOf(gid)
        val mem = g.optJSONArray("members")?.objects() ?: emptyList()
        fun pick(role: String): List<String> = mem.filter { it.str("role") == role }
            .mapNotNull { it.str("id") }
            .filter { it != me && it in attested }
        val owners = pick("owner")
        val targets = if (owners.isNotEmpty()) owners else pick("admin")
        // At most three targets, taken in member-list order.
        return targets.take(3)
    }

    /**
     * Le groupe si la re-vérification s'y applique : groupe non quitté, où je
     * suis simple membre et détiens la clé courante ; sinon null.
     */
    private fun catchUpApplies(gid: String): JSONObject? {
        val g = store.groupJson(gid) ?: return null
        if (g.str("kind") != "group") return null
        if (gid in leftGroups || Logic.roleOf(g, me) != "member") return null
        if (store.currentGroupKey(gid) == null) return null
        return g
    }

    /** Programme une re-vérification différée si des candidats restent. */
    private fun scheduleCatchUp(gid: String, minDelayMs: Long = 8_000) {
        if (gid in catchUpTimers) return
        val g = catchUpApplies(gid) ?: return
        // Pending arrivals count here, so a timer keeps running for them. catchUp skips them and
        // leaves them to flushArrival.
        if (catchUpCandidates(g, now(), false).isEmpty()) return
        catchUpTimers[gid] = scope.launch {
            delay(minDelayMs)
            // Removed first so that catchUp can reschedule through scheduleCatchUp.
            catchUpTimers.remove(gid)
            catchUp(gid)
        }
    }

    /**
     * Re-vérification : note les candidats comme questionnés et envoie une
     * demande de clé aux cibles, au plus une salve toutes les 2 min (demandes
     * de clé comprises), puis reprogramme si besoin.
     */
    internal fun catchUp(gid: String) {
        val g = catchUpApplies(gid) ?: return
        val t = now()
        val cand = catchUpCandidates(g, t, true)
        if (cand.isNotEmpty()) {
            // Catch-up and key requests share one 2-minute window per group, so neither can send
            // right after the other.
            val last = maxOf(keyReq[gid]?.at ?: 0L, catchUpAt[gid] ?: 0L)
            if (t - last < KEY_REQ_EVERY) { scheduleCatchUp(gid, last + KEY_REQ_EVERY - t + 500); return }
            val targets = catchUpTargets(g)
            // Without attested owners or admins, it stops and does not reschedule.
            if (targets.isEmpty()) return
            // Clearing forgets the 6-hour throttle and the "now verified" lines still expected in
            // every group, not just this one.
            if (catchUpAsked.size >= CATCHUP_MAX) catchUpAsked.clear()   // borne la mémoire
            // Candidates are marked before sending, so a failed send still counts as asked.
            for (u in cand) catchUpAsked["$gid|$u"] = t
            catchUpAt[gid] = t
            for (uid in targets) scope.launch {
                try {
                    sendPayloadDm(uid, JSONObject().put("t", "gkey.req").put("group", gid).put("ts", nextTs()), null, 3600)
                } catch (e: Exception) { rethrowIfStopped() }
            }
        }
        scheduleCatchUp(gid)
    }

    // Ligne « est maintenant vérifié » seulement si ce membre avait été questionné.
    private fun caughtUp(gid: String, u: String, from: String) {
        // The removal makes the line appear at most once, and only for a member who was asked.
        if (catchUpAsked.remove("$gid|$u") == null) return
        val c = store.convoJson("g:$gid") ?: return
        if (c.bool("left")) return
        val cid = c.optString("id")
        addSystemLine(cid, "${store.nameOf(u)} est maintenant vérifié " +
            "(confirmé par ${store.nameOf(from)})")
    }

    /** Avance l'horodatage de la clé courante, sans jamais le faire reculer. */
    private fun noteCurrentKeyTs(gid: String, ts: Double) {
        val cur = store.ctlLast("g:$gid", "*", "gkey")
        // An equal timestamp is not written again.
        if (cur == null || ts > cur) store.setCtlLast("g:$gid", "*", "gkey", ts)
    }

    /** Nouvelle clé de groupe, enregistrée puis envoyée aux destinataires attestés. */
    private fun rekey(g: JSONObject): Pair<String, String> {
        val gid = g.optString("id")
        val (k, kid) = crypto.newGroupKey().also {
            // The key is stored before it is sent.
            store.setGroupKey(gid, it.first, it.second, true)
            noteCurrentKeyTs(gid, nextTs().toDouble())
        }
        for (uid in Logic.keyRecipients(g, store.attestedOf(gid), me)) sendGroupKey(gid, uid, k)
        return k to kid
    }

    // ====== clés de groupe ======

    // Remplace toute clé déjà en file pour ce couple (groupe, membre), sauf si l'envoi est en cours.
    private fun sendGroupKey(groupId: String, userId: String, kid: String): JSONObject? {
        if (!store.isAttested(groupId, userId)) return null
        for (op in store.pendingOps()) {
            val gkey = op.optJSONObject("gkey")
            if (gkey == null || str(gkey, "group") != groupId || str(gkey, "user") != userId
                || opsBusy.contains(op.optString("id"))
            ) continue
            store.removeOp(op.optString("id"))
        }
        return queueOp(
            JSONObject().put(
                "gkey",
                JSONObject().put("group", groupId).put("user", userId).put("kid", kid).put("ts", nextTs())
            )
        )
    }

    internal fun admitMember(groupId: String, userId: String, how: String): Boolean {
        val group = store.groupJson(groupId) ?: return false
        if (!(Logic.isManager(group, me) && Logic.isMember(group, userId) && store.contactJson(userId) != null)) {
            return false
        }
        cancelArrival(groupId, userId)
        store.forgetRemoved(groupId, listOf(userId))
        // The member is attested before the key is sent, since sendGroupKey returns null for
        // anyone not attested.
        store.attest(groupId, listOf(userId))
        val convo = store.convoJson("g:$groupId")
        if (convo != null) {
            val verb = if (how == "added") "Vous avez ajouté" else "Vous avez approuvé"
            addSystemLine(convo.optString("id"), "$verb ${store.nameOf(userId)}")
        }
        store.currentGroupKey(groupId)?.let { sendGroupKey(groupId, userId, it.first) }
        queueOp(
            JSONObject().put("to", JSONObject().put("group", groupId))
                .put("payload", JSONObject().put("t", "member.add").put("userId", userId).put("ts", nextTs()))
        )
        profile.onMemberAdmitted(groupId, userId)
        return true
    }

    private suspend fun acceptGroupKey(from: String, p: JSONObject) {
        val groupId = str(p, "group") ?: return
        val kid = str(p, "kid") ?: return
        val key = str(p, "key") ?: return
        val group = store.groupJson(groupId) ?: return
        if (!KID_RE.matches(kid)) return
        // une clé de groupe fait exactement 32 octets
        try {
            if (Codec.unb64(key).size != 32) return
        } catch (e: Exception) {
            return
        }
        val attested = store.attestedOf(groupId)
        // premier porteur de clé : groupe sans clé courante ni membre attesté
        val bootstrap = store.currentGroupKey(groupId) == null && attested.isEmpty()
        if (!Logic.canVouch(group, attested, from, bootstrap)) return
        val cid = "g:$groupId"
        val tsState = Logic.ctlTsState(p.opt("ts"), store.ctlLast(cid, from, "gkey"), now())
        if (tsState == "invalid") return
        val arr = p.optJSONArray("members")
        // At most 1000 entries are read; non-string entries are skipped.
        val listed = if (arr != null) {
            (0 until minOf(arr.length(), 1000)).mapNotNull { arr.opt(it) as? String }
        } else {
            emptyList()
        }
        val members = listed.filter { it != me }
        // One listed non-member rejects the whole message; our own id is dropped first.
        if (members.any { !Logic.isMember(group, it) }) return
        val ts = Logic.numberOrNull(p.opt("ts"))!!
        // This branch returns before setCtlLast, so a stale key never advances the sender's last
        // timestamp.
        if (tsState == "stale") {
            // clé ancienne : gardée pour déchiffrer, jamais promue courante
            store.setGroupKey(groupId, kid, key, false)
            retryPendingGm(groupId)
            return
        }
        store.setCtlLast(cid, from, "gkey", ts)
        val mayBecomeCurrent = Logic.mayBecomeCurrent(ts, store.ctlLast(cid, "*", "gkey"))
        val previous = store.currentGroupKey(groupId)
        // Counts as a change only if setGroupKey returned true, the key may become current, and
        // its kid differs from the previous current one, so receiving the current key again leaves
        // its timestamp alone.
        val becameCurrent = store.setGroupKey(groupId, kid, key, mayBecomeCurrent) && mayBecomeCurrent &&
            previous?.first != kid
        if (becameCurrent) noteCurrentKeyTs(groupId, ts)
        val admitted = ArrayList<String>()
        // The sender is always admitted; listed members only when ts is after their recorded
        // removal.
        admitted.add(from)
        for (m in members) {
            if (Logic.afterRemoval(ts, store.removedAt(groupId, m))) admitted.add(m)
        }
        store.forgetRemoved(groupId, admitted)
        for (u in store.attest(groupId, admitted)) {
            cancelArrival(groupId, u)
            caughtUp(groupId, u, from)
        }
        val timer = Logic.normalizeTimerJson(p.opt("timer"), null)
        val convo = store.convoJson(cid)
        if (timer != null && convo != null) applyTimer(cid, from, timer, ts, true)
        retryPendingGm(groupId)
        // The key request is cleared only once no held group message remains.
        if (store.pendingGmCount(groupId) == 0) keyReq.remove(groupId)
    }

    private fun onGroupRemoved(id: String) {
        if (leftGroups.contains(id)) return
        val group = store.groupJson(id) ?: return
        store.removeGroup(id)
        forgetGroupRuntime(id)
        store.dropGroupKeys(id)
        store.dropGroupData(id)
        profile.prune()
        toast("Vous ne faites plus partie de « ${group.optString("name")} »")
    }

    // Oublie tout l'état en mémoire lié au groupe (clés "groupe|…" comprises).
    private fun forgetGroupRuntime(id: String) {
        pendingKeys.remove(id)
        myAdds.remove(id)
        myRemovals.remove(id)
        keyReq.remove(id)
        keyReqTimers.remove(id)?.cancel()
        // Arrival timers are keyed "group|user"; the trailing separator keeps ids that merely
        // start with this id from matching.
        for (k in arrivals.keys.filter { it.startsWith("$id|") }) {
            arrivals.remove(k)?.cancel()
        }
        pendingEnv.removeAll { str(it, "group") == id }
        catchUpTimers.remove(id)?.cancel()
        catchUpAt.remove(id)
        catchUpAsked.keys.removeAll { it.startsWith("$id|") }
    }

    private suspend fun retryPendingGm(groupId: String) {
        for (env in store.takePendingGm(groupId)) processEnvelope(env)
    }

    private suspend fun onEnvelope(env: JSONObject) {
        // Any exception other than a stop leaves result at "done", so the envelope is confirmed
        // rather than held.
        var result = "done"
        try {
            result = processEnvelope(env)
        } catch (e: Exception) {
            rethrowIfStopped()
        }
        if (result == "retry") {
            holdEnvelope(env)
            return
        }
        str(env, "id")?.let { confirmGot(it) }
    }

    // === incoming =========================================================

    private fun holdEnvelope(env: JSONObject) {
        val p = str(env, "id")
        if (pendingEnv.none { str(it, "id") == p }) {
            if (pendingEnv.size >= MAX_PENDING_ENV) pendingEnv.removeAt(0)   // bounded
            pendingEnv.add(env)
        }
        if (pendingEnvJob == null) pendingEnvJob = scope.launch {
            // The job is cleared before the lock is taken, so an envelope held during the replay
            // schedules a new replay instead of being left waiting.
            delay(Logic.retryDelay(0)); pendingEnvJob = null; chain.withLock { replayPendingEnv() }
        }
    }

    /** Feeds each held envelope through [onEnvelope] again once the network is ready. */
    private suspend fun replayPendingEnv() {
        if (pendingEnv.isEmpty() || !net.isReady) return
        // Copying and then clearing lets onEnvelope hold an envelope again during the loop without
        // changing the list being iterated.
        val batch = pendingEnv.toList(); pendingEnv.clear()
        for (env in batch) onEnvelope(env)
    }

    // === receipt confirmation =============================================

    private fun confirmGot(id: String) {
        if (gotQueue.size >= 5000) gotQueue.removeAt(0)   // drop the oldest when full
        gotQueue.add(id)
        if (gotJob == null) gotJob = scope.launch { delay(250); flushGot() }
    }

    private suspend fun flushGot() {
        val batch = gotQueue.toList(); gotQueue.clear()
        val ok = try { store.persist() } catch (e: Exception) { false }
        // Cleared before any rescheduling, so confirmGot can start a flush while this one
        // finishes.
        gotJob = null
        if (!ok) {
            // put the unconfirmed ids back in front of newer ones, within the cap
            gotQueue.addAll(0, batch.take(5000 - gotQueue.size))
            // A failed persist retries after 5 s, but only while the store reports ready.
            // Otherwise the ids wait for the next confirmGot.
            if (store.ready()) gotJob = scope.launch { delay(5000); flushGot() }
            return
        }
        // confirm only after the store has persisted
        net.got(batch)
        // ids queued while persisting get their own flush
        if (gotQueue.isNotEmpty()) gotJob = scope.launch { delay(250); flushGot() }
    }

    // === address book =====================================================

    /** The stored contact, or one looked up and pinned; null when the pin is rejected. */
    private suspend fun senderContact(id: String): JSONObject? {
        store.contactJson(id)?.let { return it }
        val q = JSONObject().put("userId", id)
        val r = lookupUser(q)
        if (pinVerified(r, id) is PinResult.Rejected) return null
        // The contact is read again because pinVerified may have stored it. If nothing was stored,
        // this is still null.
        return store.contactJson(id)
    }

    internal suspend fun processEnvelope(env: JSONObject): String {
        // Only numeric version 1 is accepted, so 1 and 1.0 both pass. Returning "done" drops the
        // envelope for good; only "retry" asks for it again.
        if ((env.opt("v") as? Number)?.toDouble() != 1.0) return "done"
        val from = str(env, "from") ?: return "done"
        val id = str(env, "id") ?: return "done"
        val me = store.session() ?: return "done"
        if (!Logic.USER_ID_RE.matches(from)) return "done"
        if (id.length > 64) return "done"
        if (from == getMe()) return "done"
        val kind = str(env, "kind")
        val isDm = kind == "dm"
        if (!isDm && kind != "gm") return "done"
        if (isDm) {
            if (env.opt("to") != getMe()) return "done"
        } else {
            if (str(env, "group") == null || str(env, "kid") == null) return "done"
        }
        val dedupeKey = if (isDm) "dm:$from" else "g:${str(env, "group")}"
        if (store.hasSeen(dedupeKey, id)) {
            // A duplicate id is re-acknowledged only when the message was actually stored.
            if (store.hasMessage(id)) queueAck(from, id)
            return "done"
        }
        val group: JSONObject? = if (!isDm) {
            val g = store.groupJson(str(env, "group")!!)
            if (g == null || !Logic.acceptsGroupSender(g, from)) return "done"
            g
        } else {
            null
        }
        val wasContact = store.isContact(from)

        // Authenticity
        val senderJson: JSONObject? = try { senderContact(from) } catch (e: Exception) {
            rethrowIfStopped()
            // A transient lookup failure returns "retry" so the envelope can be tried later; any
            // other lookup failure drops it.
            return if (isLookupTransient(e)) "retry" else "done"
        }
        val sc = senderJson ?: return "done"
        if (isDm) {
            var payload: JSONObject
            val dhPub = sc.optString("dhPub")
            val idPub = sc.optString("identityPub")
            try {
                payload = crypto.openDm(env, getMe(), me.dhPriv, dhPub, idPub)
            } catch (e: CryptoException) {
                // A bad signature from a contact with a pending key change adds a system line and
                // a warning. It does not trigger a refetch.
                if (e.code == "bad_signature" && sc.optJSONObject("keyChange") != null) {
                    val cid = store.ensureConvo("dm", from, null).optString("id")
                    addSystemLine(cid, "Message non vérifié : la clé de sécurité de ce contact a changé.")
                    warnKeyChange(from)
                    return "done"
                }
                // Only decrypt_failed gets one second try, after refreshing the contact's keys.
                // Every other crypto error is final.
                if (e.code != "decrypt_failed") return "done"
                val ok = try { refreshContact(from) } catch (err: Exception) {
                    rethrowIfStopped()
                    return if (isLookupTransient(err)) "retry" else "done"
                }
                if (!ok) return "done"
                val c2 = store.contactJson(from) ?: return "done"
                payload = try {
                    crypto.openDm(
                        env, getMe(), me.dhPriv,
                        c2.optString("dhPub"), c2.optString("identityPub"),
                    )
                } catch (t: Exception) {
                    return "done"
                }
            } catch (t: Exception) {
                return "done"
            }
            // accepted: mark seen and hand the payload on
            store.markSeen(dedupeKey, id)
            val ctx = Logic.Ctx("dm", peer = from)
            handlePayload(env, payload, ctx, wasContact)
            return "done"
        }

        val groupId = str(env, "group")!!
        val kid = str(env, "kid")!!
        val key = store.groupKey(groupId, kid)
        // Without the group key, the envelope is parked and a key request is scheduled for 2000 ms
        // later. The id stays unseen.
        if (key == null) {
            store.addPendingGm(env)
            scheduleKeyRequest(groupId, KEY_REQ_GRACE)
            return "done"
        }
        val g: JSONObject
        try {
            g = crypto.openGm(env, key, sc.optString("identityPub"))
        } catch (e: CryptoException) {
            if (e.code == "bad_signature" && sc.optJSONObject("keyChange") != null) {
                warnKeyChange(from)
            }
            return "done"
        } catch (t: Exception) {
            return "done"
        }
        store.markSeen(dedupeKey, id)
        val ctx = Logic.Ctx(group!!.optString("kind"), group = groupId)
        handlePayload(env, g, ctx, wasContact)
        return "done"
    }

    private fun ctxKey(ctx: Logic.Ctx): String =
        if (ctx.kind == "dm") "dm:${ctx.peer}" else "g:${ctx.group}"

    private fun isTombstoned(env: JSONObject, ctx: Logic.Ctx): Boolean {
        val id = env.optString("id")
        val tomb = tombs[id] ?: return false
        val key = ctxKey(ctx)
        if (tomb.key != key) return false
        val from = env.optString("from")
        // A tombstone applies only in its own conversation, and only when the deleter is the
        // sender or, in a group, a manager. A match consumes it.
        val ok = tomb.by == from ||
            (ctx.kind != "dm" && Logic.isManager(store.groupJson(ctx.group!!), tomb.by))
        if (ok) tombs.remove(id)
        return ok
    }

    // Returns an action that records the control timestamp if it is fresh for this
    // (conversation, sender, type); null otherwise.
    private fun freshControl(ckey: String, from: String, type: String, ts: Any?): (() -> Unit)? {
        val verdict = Logic.ctlTsState(ts, store.ctlLast(ckey, from, type), now())
        if (verdict != "fresh") return null
        val n = Logic.numberOrNull(ts)!!
        // The timestamp is recorded only when the caller runs this action, so later checks can
        // still reject without using it up.
        return { store.setCtlLast(ckey, from, type, n) }
    }

    private fun noteTimerTs(cid: String, ts: Double) {
        val wm = store.ctlLast(cid, "*", "timer")
        // The "*" watermark holds the highest timer timestamp across all senders and never
        // decreases.
        if (wm == null || ts > wm) store.setCtlLast(cid, "*", "timer", ts)
    }

    private fun applyTimer(cid: String, from: String, t: Timer, ts: Any?, fromKey: Boolean = false): Boolean {
        val commit = freshControl(cid, from, "timer", ts) ?: return false
        val n = Logic.numberOrNull(ts)!!
        // With fromKey, a timer not newer than the conversation's timer watermark is ignored.
        if (fromKey) {
            val wm = store.ctlLast(cid, "*", "timer")
            if (wm != null && n <= wm) return false
        }
        commit()
        noteTimerTs(cid, n)
        if (store.setTimer(cid, t)) {
            addSystemLine(cid, Logic.timerSystemText(t))
        }
        return true
    }

    private fun idsOf(p: JSONObject): List<Any?>? {
        val arr = p.optJSONArray("ids") ?: return null
        val out = ArrayList<Any?>()
        // At most 500 ids are read; extra entries are ignored and elements are not type-checked.
        val n = minOf(arr.length(), 500)
        for (i in 0 until n) out.add(arr.opt(i))
        return out
    }

    private suspend fun handlePayload(env: JSONObject, p: JSONObject, ctx: Logic.Ctx, known: Boolean) {
        // A missing or non-text type drops the payload; unknown types fall through the when.
        val type = p.opt("t") as? String ?: return // type absent ou non texte : ignorer
        val from = env.optString("from")
        when (type) {
            "text" -> {
                // A tombstoned message is still acknowledged, though it is never stored.
                if (isTombstoned(env, ctx)) { queueAck(from, env.optString("id")); return }
                val cid: String
                val createdDm: Boolean
                if (ctx.kind == "dm") {
                    // Must be checked before ensureConvo, which creates the thread; afterwards
                    // this would always read as existing.
                    createdDm = store.convoJson(AppStore.convoId("dm", ctx.peer!!)) == null
                    cid = store.ensureConvo("dm", ctx.peer!!, null).optString("id")
                } else {
                    createdDm = false
                    cid = store.ensureConvo(ctx.kind, ctx.group!!, null).optString("id")
                }
                // JSON null becomes empty text; any other value is turned into a string and cut to
                // 20000 characters.
                val text = p.opt("text")?.let { if (it == JSONObject.NULL) "" else it.toString() }
                    .orEmpty().take(20000)
                val nowArrival = now()
                // Timer porté par le message (écrit la 1re fois pour un 1-à-1 créé) + celui du fil.
                val sentTimer = Logic.normalizeTimerJson(p.opt("exp"), null) // timer fixé par l'expéditeur
                val timer = sentTimer ?: store.timerOf(cid)
                // The sender's timer is stored only for a 1-to-1 thread created just now; an
                // existing thread keeps its own timer, while this message still carries the
                // sender's.
                if (createdDm && sentTimer != null) store.setTimer(cid, sentTimer)
                val msg = JSONObject().put("id", env.optString("id")).put("from", from)
                    .put("text", text).put("ts", Logic.boundTs(p.opt("ts"), nowArrival))
                    .put("at", nowArrival).put("dir", "in").put("status", "received")
                if (timer.mode != "off") {
                    msg.put("exp", Logic.timerJson(timer))
                    Logic.expiryOnReceive(timer, nowArrival)?.let { msg.put("expiresAt", it) }
                }
                val inserted = store.addMessage(cid, msg)
                // The ack is queued before the duplicate check, so a resent copy is acknowledged
                // again but notifies only once.
                queueAck(from, env.optString("id"))
                if (!inserted) return // doublon : déjà stocké
                profile.onIncomingText(from, ctx.kind, ctx.group)
                if (current == cid) seeCurrent()
                // Expiration proche : purge anticipée.
                msg.longOrNull("expiresAt")?.let { if (it - nowArrival < 30000L) purgeTick() }
                val senderName = store.nameOf(from)
                val title = store.conversation(cid)?.title ?: ""
                val body = if (ctx.kind == "dm") "Nouveau message de $senderName"
                           else "Nouveau message de $senderName \u00b7 $title"
                notice(ChatNotice.Notify("Messagerie", body, cid))
            }
            "timer" -> {
                val t = Logic.normalizeTimerJson(p, null) ?: return // valeur invalide : ignorer
                // Unlike text, a timer never creates a thread; an unknown conversation is ignored.
                val cid = if (ctx.kind == "dm") AppStore.convoId("dm", ctx.peer!!)
                          else "g:" + ctx.group
                val conv = store.convoJson(cid) ?: return
                val group = if (ctx.kind == "dm") null else store.groupJson(ctx.group!!)
                if (!Logic.canSetTimer(conv.str("kind"), group, from)) return
                applyTimer(conv.optString("id"), from, t, p.opt("ts"))
            }
            "ack" -> {
                idsOf(p)?.forEach { v -> if (v is String) markDelivered(v, from) }
            }
            "read" -> {
                // Les accusés de lecture ne sont acceptés qu'en 1-à-1.
                if (ctx.kind != "dm") return
                // Several read receipts trigger at most one purgeTick, run after the loop.
                var armed = false
                idsOf(p)?.forEach { v ->
                    if (v !is String) return@forEach
                    val hit = store.findMessage(v) ?: return@forEach
                    val conv = store.convoJson(hit.first)
                    val group = conv?.takeIf { it.str("kind") != "dm" }?.str("groupId")
                        ?.let { store.groupJson(it) }
                    // Le pair a lu ce message : on marque et on lance le timer post-lecture (armer).
                    if (Logic.acceptsReadReceipt(hit.second, conv, group, from)) {
                        markDelivered(v, from)
                        if (store.startReadCountdown(v)) armed = true
                    }
                }
                if (armed) purgeTick()
            }
            "del" -> {
                // On ne supprime que les messages dont l'effacement par l'expéditeur est accepté.
                val allowed = idsOf(p)?.mapNotNull { id ->
                    if (id !is String) return@mapNotNull null
                    val hit = store.findMessage(id)
                    if (hit == null) {
                        // Cible inconnue : une pierre tombale garde l'effacement pour son arrivée.
                        if (tombs.size >= 500) tombs.remove(tombs.keys.first())
                        tombs[id] = Tomb(from, ctxKey(ctx))
                        return@mapNotNull null
                    }
                    val conv = store.convoJson(hit.first)
                    val group = conv?.takeIf { it.str("kind") != "dm" }
                        ?.str("groupId")?.let { store.groupJson(it) }
                    if (Logic.acceptsRemoteDelete(hit.second, conv, group, from, ctx)) id else null
                }.orEmpty()
                // The store is called only when at least one deletion was accepted.
                if (allowed.isNotEmpty()) store.removeMessages(allowed)
            }
            "del.conv" -> {
                // Le contact efface notre conversation : on oublie le fil local.
                // Gardé : n'a de sens qu'en 1-à-1.
                if (ctx.kind != "dm") return
                val cid = AppStore.convoId("dm", from)
                // The function returned here is run only after every later check passes, so a
                // rejected control is not recorded.
                val r = freshControl(cid, from, "del.conv", p.opt("ts")) ?: return
                val existing = store.convoJson(cid) ?: return // conversation absente
                val announced = Logic.numberOrNull(p.opt("ts"))!!
                val created = existing.num("createdAt")
                // A deletion announced more than 10 minutes (600000 ms) before local creation is
                // ignored: with createdAt 1000000, ts 399999 is dropped and 400000 is accepted.
                if (created != null && announced < created - 600000.0) return
                r()
                forgetConvo(cid)
            }
            "profile.photo" -> profile.onPayload(from, p, ctx.kind, ctx.group)
            "group.photo" -> profile.onGroupPayload(from, p, ctx.kind, ctx.group)
            "member.add", "member.del" -> {
                val userId = p.opt("userId") as? String ?: return
                // Group-only. Malformed user IDs and changes about myself are ignored.
                if (ctx.kind == "dm" || !Logic.USER_ID_RE.matches(userId) || userId == me) return
                val gid = ctx.group!!
                val group = store.groupJson(gid) ?: return // jamais de squelette : métadonnées localement authentiques uniquement
                // Attestations locales uniquement : l'expéditeur est déjà membre/admin selon mon état, jamais selon son message.
                val attested = store.attestedOf(gid)
                if (!Logic.canVouch(group, attested, from)) return
                // Contrôle non frais : ignoré.
                val r = freshControl("g:$gid", from, type, p.opt("ts")) ?: return
                // Ajout antérieur à un retrait déjà connu : ignoré.
                if (type == "member.add" && !Logic.afterRemoval(p.opt("ts"), store.removedAt(gid, userId))) return
                r()
                val cv = store.convoJson("g:$gid")
                if (type == "member.add") {
                    // Order: cancel the pending arrival, drop the noted removal, then attest. The
                    // system line appears only when attest reports the user as newly added.
                    cancelArrival(gid, userId)
                    // L'ajout efface le retrait noté.
                    store.forgetRemoved(gid, listOf(userId))
                    val announced = store.attest(gid, listOf(userId))
                    if (announced.isNotEmpty() && cv != null) {
                        addSystemLine(cv.optString("id"), "${store.nameOf(from)} a ajouté ${store.nameOf(userId)}")
                    }
                } else {
                    store.noteRemoved(gid, listOf(userId), p.opt("ts"))
                    val left = store.unattest(gid, listOf(userId))
                    // A line is shown only if the user was really unattested and the group
                    // metadata still lists them as a member.
                    if (left.isNotEmpty() && cv != null && Logic.isMember(group, userId)) {
                        addSystemLine(cv.optString("id"), "${store.nameOf(from)} a retiré ${store.nameOf(userId)}")
                    }
                    // Membre retiré : on élague les profils.
                    profile.prune()
                }
            }
            "gkey.req" -> {
                if (ctx.kind != "dm") return
                val gid = p.opt("group") as? String ?: return
                val group = store.groupJson(gid) ?: return // pas de squelette
                val old = store.currentGroupKey(gid) ?: return // pas de clé courante
                // A requester with a noted removal gets no key, whatever the other checks say.
                if (store.removedAt(gid, from) != null) return // retiré : pas de réponse
                // La porte pure ne lit que mes attestations autoritatives.
                val attested = store.attestedOf(gid)
                val nowCheck = now()
                // The last answer time for this group and requester is passed in, or null if it
                // was never answered or was cleared.
                val answersKeyRequest = Logic.answersKeyRequest(
                    group, attested, me, from, keyAnswers["$gid|$from"], nowCheck,
                )
                if (!answersKeyRequest) return
                val resend = freshControl("g:$gid", from, type, p.opt("ts")) ?: return
                resend()
                // Past 2000 entries the whole map is cleared, which resets every pair's last
                // answer time.
                if (keyAnswers.size > 2000) keyAnswers.clear()
                keyAnswers["$gid|$from"] = nowCheck
                sendGroupKey(gid, from, old.first)
                // Membre admis : prévenir la synchro des profils.
                profile.onMemberAdmitted(gid, from, true)
            }
            "gkey" -> {
                if (ctx.kind != "dm") return
                val gid = p.opt("group") as? String ?: return
                if (!(p.opt("kid") is String) || !(p.opt("key") is String)) return
                // Déjà partie : une clé d'un ancien membre ne doit pas y revenir.
                if (gid in leftGroups) return
                if (store.groupJson(gid) == null) {
                    // A key for a group not yet known is parked: at most 20 per group and 50
                    // groups. A new group past 50 is dropped, but a group already parked still
                    // gets its list updated.
                    val list = pendingKeys[gid] ?: mutableListOf()
                    if (list.size < 20) list.add(from to p)
                    if (pendingKeys.size < 50 || gid in pendingKeys) pendingKeys[gid] = list // borne
                    return
                }
                acceptGroupKey(from, p)
            }
            "call.invite" -> {
                // Invites are accepted only in groups, end in both, and the other call signals
                // only in 1-to-1.
                if (ctx.kind == "dm") return
                val gid = ctx.group
                signal(from, p, SignalCtx("gm", gid, known, env.optString("id")))
            }
            "call.end" -> {
                if (ctx.kind == "dm") signal(from, p, SignalCtx("dm", null, known, env.optString("id")))
                else {
                    val gid = ctx.group
                    signal(from, p, SignalCtx("gm", gid, known, env.optString("id")))
                }
            }
            "call.offer", "call.answer", "call.ice", "call.mute", "call.ongoing",
            "call.screen", "call.cam" -> {
                if (ctx.kind == "dm") signal(from, p, SignalCtx("dm", null, known, env.optString("id")))
            }
            // Types inconnus : ignorés.
        }
    }

    private fun signal(from: String, p: JSONObject, sc: SignalCtx) {
        // With no bridge set, signals are dropped; bridge exceptions are swallowed so routing
        // continues.
        try { calls?.onSignal(from, p, sc) } catch (e: Exception) {} // un signal raté ne doit pas interrompre le traitement
    }

    private fun markDelivered(id: String, from: String) {
        val hit = store.findMessage(id) ?: return
        val convId = hit.first; val m = hit.second
        // Only outgoing messages not yet delivered change, so repeated acks are no-ops.
        if (m.str("dir") != "out" || m.str("status") == "delivered") return
        val conv = store.convoJson(convId) ?: return
        // In a 1-to-1 only the peer can confirm; in a group any sender with a role in it.
        if (conv.str("kind") == "dm") { if (conv.str("peer") != from) return }
        else { val gid = conv.optString("groupId"); if (store.roleIn(gid, from) == null) return }
        // Patch partiel : seuls status et error changent.
        store.patchMessage(id, JSONObject().put("status", "delivered").put("error", JSONObject.NULL))
    }

    private fun queueAck(to: String, msgId: String) {
        ackQueue.getOrPut(to) { java.util.LinkedHashSet() }.add(msgId)
        // Only one timer runs at a time; every ack queued within the window rides on it.
        if (ackJob == null) {
            ackJob = scope.launch {
                delay(500)
                flushAcks()
            }
        }
    }

    private fun flushAcks() {
        // Cleared first so an ack queued after this point starts a fresh 500ms window.
        ackJob = null
        // Snapshot before clearing so the sends below never read the shared queue.
        val runs = ackQueue.map { it.key to it.value.toList() }
        ackQueue.clear()
        for ((to, ids) in runs) {
            scope.launch {
                try {
                    sendPayloadDm(to, JSONObject().put("t", "ack").put("ids", JSONArray(ids)), null, null)
                } catch (e: Exception) {
                    // Unless rethrowIfStopped throws, a failed ack send is dropped, not requeued.
                    rethrowIfStopped()
                }
            }
        }
    }

    // displayed receipt: only sent for the open conversation while foregrounded,
    // batched per author the same way as acks.
    private fun seeCurrent() {
        val p = current ?: return
        if (!foreground) return
        store.markRead(p)
        val marked = store.markDisplayed(p)
        if (marked.isEmpty()) return
        val byPeer = LinkedHashMap<String, MutableList<String>>()
        // Grouped so each author gets one read packet.
        for ((id, peer) in marked) byPeer.getOrPut(peer) { mutableListOf() }.add(id)
        for ((peer, ids) in byPeer) {
            scope.launch {
                try {
                    sendPayloadDm(peer, JSONObject().put("t", "read").put("ids", JSONArray(ids)), null, null)
                } catch (e: Exception) {
                    rethrowIfStopped()
                }
            }
        }
        purgeTick() // reschedule the purge timer after new reads
    }

    // purge scheduler: abandon expired outgoing sends, purge expired messages, then
    // wake when the soonest message expires. falls back to a 30s poll.
    fun purgeTick() {
        // Cancelling first keeps a single purge loop alive when seeCurrent reschedules.
        purgeJob?.cancel()
        purgeJob = scope.launch {
            try {
                for ((cid, m) in store.expiredOutgoing()) abandonSend(cid, m)
                store.purgeExpired()
            } catch (e: Exception) {
                // next tick retries; never let the loop die
            }
            val next = store.nextExpiry()
            val wait = if (next == null) PURGE_EVERY
                else max(500L, min(PURGE_EVERY, next - now() + 50))
            delay(wait)
            purgeTick()
        }
    }

    // give up on a never-delivered message: cancel the send and its retry, and if a
    // peer may have received it, queue a revoke and a delete to the conversation.
    private suspend fun abandonSend(cid: String, m: JSONObject) {
        val msgId = m.optString("id")
        val state = net.sendState(msgId)
        // Sent or timed out means the peer may hold the message; otherwise there is nothing to
        // revoke.
        val claimed = state == "sent" || str(m, "error") == "timeout"
        net.cancelSend(msgId)
        clearRetry(msgId)
        if (!claimed) return
        val conv = store.convoJson(cid)
        val op = JSONObject().put("revoke", JSONArray(listOf(msgId)))
        // The revoke is queued even when the conversation is gone or left; the delete needs a live
        // membership.
        queueOp(op)
        if (conv != null && !bool(conv, "left")) {
            val delTo = JSONObject().put("to", toOf(conv))
                .put("payload", JSONObject().put("t", "del").put("ids", JSONArray(listOf(msgId))))
            queueOp(delTo)
        }
    }

    // conversation json -> the op "to" target (user|group), shared with revoke fan-out
    fun toOf(c: JSONObject): JSONObject =
        if (str(c, "kind") == "dm") JSONObject().put("user", str(c, "peer"))
        else JSONObject().put("group", str(c, "groupId"))

    // abandon every outgoing message that is still unsent
    suspend fun cancelAllPendingSends() = withContext(ctx) {
        // Runs on ctx to serialize with other engine state changes.
        for ((cid, m) in store.unsentOutgoing()) abandonSend(cid, m)
    }

    suspend fun sendPayloadDm(
        userId: String, payload: JSONObject,
        id: String? = null, ttl: Int? = null, alive: (() -> Boolean)? = null
    ): String {
        val s = store.session() ?: throw ChatError("unknown_contact", "Contact inconnu")
        var contact = store.contactJson(userId)
        if (contact == null || store.needsRefresh(userId)) {
            val user = lookupUser(JSONObject().put("userId", userId))
            val verdict = pinVerified(user, userId)
            // A rejected pin drops the contact even if it is stored. Otherwise the contact is
            // re-read, since the lookup may have stored or refreshed it.
            contact = if (verdict is PinResult.Rejected) null else store.contactJson(userId)
            if (contact == null || store.needsRefresh(userId)) {
                // A contact that is stored but rejected or still due for refresh is reported as
                // unverified rather than unknown.
                throw if (store.contactJson(userId) != null)
                    ChatError("unverified_contact", "Clé du contact non vérifiable")
                else ChatError("unknown_contact", "Contact inconnu")
            }
        }
        val env = crypto.sealDm(
            from = getMe(), to = userId, toDhPub = contact!!.optString("dhPub"),
            dhPriv = s.dhPriv, identityPriv = s.identityPriv, id = id, payload = payload
        )
        // Checked after sealing and just before sending, so a cancelled send never reaches the
        // network.
        alive?.let { if (!it()) throw NetError("cancelled", "Envoi annulé") }
        net.send(JSONObject().put("user", userId), env, ttl)
        return env.optString("id")
    }

    suspend fun sendPayloadGm(
        groupId: String, payload: JSONObject,
        id: String? = null, ttl: Int? = null, alive: (() -> Boolean)? = null
    ): String {
        val s = store.session() ?: throw ChatError("no_group_key", "Clé de groupe absente")
        val group = store.groupJson(groupId)
        var key = store.currentGroupKey(groupId)
        if (key == null && group != null) {
            val rq = keyReq[groupId]
            // demande de clé restée sans réponse : au moins 2 essais, le dernier il y a plus de 30 s
            val stale = rq != null && rq.n >= 2 && (now() - rq.at) > 30_000L
            // A manager rekeys when no other member can be asked for the key, or when asking has
            // stalled. Anyone else only sends a request, so this send then fails with
            // no_group_key.
            if (Logic.isManager(group, getMe()) && (Logic.keyRequestTargets(group, getMe(), 1).isEmpty() || stale)) key = rekey(group)
            else requestGroupKey(groupId)
        }
        val k = key ?: throw ChatError("no_group_key", "Clé de groupe absente")
        // The key's first part is the version sealed into the envelope, the second is the key
        // itself.
        val env = crypto.sealGm(from = getMe(), group = groupId, kid = k.first,
            key = k.second, identityPriv = s.identityPriv, id = id, payload = payload)
        alive?.let { if (!it()) throw NetError("cancelled", "Envoi annulé") }
        net.send(JSONObject().put("group", groupId), env, ttl)
        return env.optString("id")
    }

    // ───── émission ─────
    internal suspend fun deliver(c: JSONObject, m: JSONObject) {
        val id = m.optString("id")
        inflight.add(id)
        try {
            val timer = Logic.normalizeTimerJson(m.opt("exp"), Timer.OFF)!!
            val payload = JSONObject().put("t", "text").put("text", m.optString("text"))
                .put("ts", m.opt("ts")).put("exp", Logic.timerJson(timer))
            val sendTtl = Logic.sendTtl(timer)
            if (str(c, "kind") == "dm") sendPayloadDm(c.optString("peer"), payload, id, sendTtl) { store.hasMessage(id) }
            else sendPayloadGm(c.optString("groupId"), payload, id, sendTtl) { store.hasMessage(id) }
            clearRetry(id)
            // Only a still-pending message becomes sent, so a status changed or a row deleted
            // during the send is left as it is.
            store.findMessage(id)?.let { (_, nm) -> if (str(nm, "status") == "pending")
                store.patchMessage(id, JSONObject().put("status", "sent").put("error", JSONObject.NULL)) }
        } catch (e: Exception) {
            // Runs before the error is classified, so stop handling comes before any status
            // change.
            rethrowIfStopped()
            val code = (e as? NetError)?.code ?: (e as? ChatError)?.code
            // hors ligne ou annulé : rien à faire.
            if (code == "offline" || code == "cancelled") return
            // récupérable : le message reste en attente et un nouvel essai est planifié.
            if (code == "timeout" || code == "outbox_full" || code == "queue_full") {
                // No retry is scheduled for a message deleted while it was being sent.
                if (store.hasMessage(id)) {
                    store.patchMessage(id, JSONObject().put("status", "pending").put("error", code))
                    scheduleRetry(id)
                    // Shows this toast at most once per 60 s; for example, after a toast at
                    // 100_000 the next can appear only after 160_000.
                    if (code == "queue_full" && now() - queueFullToastAt > 60_000) {
                        queueFullToastAt = now()
                        toast("File du destinataire pleine — nouvel essai automatique")
                    }
                }
                return
            }
            val errcode = code ?: e.message ?: "erreur"
            store.patchMessage(id, JSONObject().put("status", "failed").put("error", errcode))
            toast(errorText(e))
        } finally {
            // Runs on every exit, including the early returns, so a later retry is never blocked.
            inflight.remove(id)
        }
    }

    // nouvel essai après Logic.retryDelay(n) ; la tâche précédente est annulée.
    private fun scheduleRetry(id: String) {
        val r = retries.getOrPut(id) { Retry(0, null) }
        r.job?.cancel()
        /**
         * The delay is taken before the increment, so the first retry waits retryDelay(0), the
         * next retryDelay(1), and so on.
         */
        val d = Logic.retryDelay(r.n); r.n++
        r.job = scope.launch {
            delay(d)
            withContext(ctx) {
                // A newer schedule or clearRetry replaces or removes r, so this stale job exits;
                // the inflight check stops a second concurrent send of the same id.
                if (retries[id] !== r || inflight.contains(id)) return@withContext
                val (cid, msg) = store.findMessage(id) ?: return@withContext
                if (str(msg, "status") != "pending") return@withContext
                val c = store.convoJson(cid) ?: return@withContext
                deliver(c, msg)
            }
        }
    }
    internal fun clearRetry(id: String) { retries.remove(id)?.job?.cancel() }

    // relance d'un message en échec : repasse en attente puis renvoie.
    suspend fun retryMessage(id: String) {
        withContext(ctx) {
            val (cid, m) = store.findMessage(id) ?: return@withContext
            // Only failed messages that are not currently sending are resent.
            if (str(m, "status") != "failed" || inflight.contains(id)) return@withContext
            val c = store.convoJson(cid) ?: return@withContext
            store.patchMessage(id, JSONObject().put("status", "pending").put("error", JSONObject.NULL))
            m.put("status", "pending")
            // Launched rather than awaited, so the caller does not wait for the network.
            scope.launch { deliver(c, m) }
        }
    }

    // la règle elle-même est dans Logic.canDeleteForAll ; DM : pas de groupe.
    fun canDeleteForAll(convId: String, msgId: String): Boolean {
        val (cid, m) = store.findMessage(msgId) ?: return false
        // The message must belong to the conversation given.
        if (cid != convId) return false
        val c = store.convoJson(cid) ?: return false
        if (bool(c, "left")) return false
        val g = if (str(c, "kind") == "dm") null else store.groupJson(c.optString("groupId"))
        return Logic.canDeleteForAll(m, str(c, "kind"), g, me)
    }

    suspend fun deleteForMe(convId: String, ids: List<String>) {
        withContext(ctx) { deleteForMeBody(ids, convId) }
    }

    suspend fun deleteForEveryone(convId: String, ids: List<String>) {
        withContext(ctx) { deleteForEveryoneBody(ids, convId) }
    }

    // ─── Lifecycle ──────────────────────────────────────────────────────────

    /** Oublie localement une conversation : annule ses envois en cours puis
     *  efface son état. */
    private suspend fun forgetConvo(cid: String) {
        // Pending sends and their retries are stopped before the state they belong to is erased.
        for (mid in store.outgoingIds(cid)) {
            net.cancelSend(mid); clearRetry(mid)
        }
        store.clearMissed(cid)
        if (current == cid) current = null
        store.deleteConvo(cid)
        // The peer id is whatever follows the "dm:" prefix.
        if (cid.startsWith("dm:")) profile.onDmForgotten(cid.removePrefix("dm:"))
    }

    /**
     * Suppression d'une conversation.
     *
     * DM : nettoyage local toujours. [both] émet en plus :
     *   - un `revoke` par lot des messages possédés ;
     *   - un `del.conv` au pair.
     *
     * Groupe : quitte le groupe.
     */
    suspend fun deleteConversation(convId: String, both: Boolean) {
        withContext(ctx) {
            val c = store.convoJson(convId) ?: return@withContext
            // Any kind other than "dm" takes the group path, and its local state is not forgotten
            // here.
            if (str(c, "kind") != "dm") {
                leaveGroupLocked(c.optString("groupId"))
                return@withContext
            }
            val peer = c.optString("peer")
            // Owned ids and the peer are read before forgetConvo deletes the conversation's local
            // state.
            val owned = store.outgoingIds(convId, true)
            forgetConvo(convId)
            if (both) {
                // Révocation par lots de 100 identifiants.
                for (chunk in owned.chunked(100)) {
                    // 250 owned ids give three revoke ops (100, 100, 50). With no owned ids, only
                    // del.conv is queued.
                    queueOp(JSONObject().put(
                        "revoke", JSONArray(chunk)))
                }
                queueOp(JSONObject()
                    .put("to", JSONObject().put("user", peer))
                    .put("payload", JSONObject().put("t", "del.conv").put("ts", nextTs())))
            }
        }
    }

    // ─── Disappearing messages ──────────────────────────────────────────────

    /** Le rôle local permet-il de définir le timer ? (Conversation non quittée
     *  et droits vérifiés par [Logic.canSetTimer].) */
    fun canSetTimer(convId: String): Boolean {
        val c = store.convoJson(convId) ?: return false
        val g = if (str(c, "kind") == "dm") null else store.groupJson(c.optString("groupId"))
        return !bool(c, "left") && Logic.canSetTimer(str(c, "kind"), g, me)
    }

    /** Définir le timer : contrôle des droits, enregistrement dans le store,
     *  ligne système, puis payload `timer` mis en file (même enveloppe `to`
     *  que la conversation). */
    suspend fun setTimer(convId: String, timer: Timer) {
        withContext(ctx) {
            val c = store.convoJson(convId) ?: return@withContext
            // The ChatError escapes withContext to the caller. Nothing has been stored yet at that
            // point.
            if (!canSetTimer(convId)) throw ChatError("forbidden",
                "Seuls le propriétaire et les administrateurs peuvent modifier ce réglage")
            // A timer that does not normalize is dropped without an error.
            val t = Logic.normalizeTimer(timer) ?: return@withContext
            // If the store reports no change, there is no system line and nothing is sent.
            if (!store.setTimer(convId, t)) return@withContext
            addSystemLine(convId, Logic.timerSystemText(t))
            val ts = nextTs()
            // Mémorise l'horodatage du réglage local.
            noteTimerTs(convId, ts.toDouble())
            queueOp(JSONObject()
                .put("to", toOf(c))
                .put("payload", JSONObject()
                    .put("t", "timer")
                    .put("mode", t.mode)
                    .put("seconds", t.seconds)
                    .put("ts", ts)))
        }
    }

    // ─── Discovery ──────────────────────────────────────────────────────────

    /** Résout un @handle ; erreur explicite si introuvable ou serveur injoignable.
     */
    suspend fun lookupHandle(h: String): JSONObject {
        val out = try {
            lookupUser(JSONObject().put("handle", h))
        } catch (e: NetError) {
            // Transitoire ≠ inexistant : offline/timeout ont leur propre message.
            throw if (e.code == "not_found") ChatError("not_found", "@$h introuvable")
                  else ChatError(e.code,
                      if (e.code != "offline" && e.code != "timeout") errorText(e)
                      else "Serveur injoignable — réessayez dans un instant")
        }
        // A null response is treated like not_found.
        return out ?: throw ChatError("not_found", "@$h introuvable")
    }

    /** Vérifie le profil trouvé pour @h : renvoie son id et s'il s'agit de
     *  soi-même. Un profil dont la clé ne se vérifie pas est refusé. */
    suspend fun pinFound(u: JSONObject?, h: String): Pair<String, Boolean> {
        val id = u?.opt("id") as? String
            ?: throw ChatError("bad_profile", "@$h : profil incomplet")
        // Your own profile skips key verification.
        if (id == me) return id to true
        val r = pinVerified(u, null, true)
        if (r is PinResult.Rejected) {
            throw ChatError("refused", "@$h : clé non vérifiable, profil refusé")
        }
        return id to false
    }

    /** Profil public d'un handle, ou null s'il est invalide, introuvable ou
     *  incohérent avec la réponse. */
    suspend fun lookup(handle: String): Profile? {
        val h = AppStore.normalizeHandle(handle)
        // A malformed handle returns null without a network call.
        if (!AppStore.HANDLE_RE.matches(h)) return null
        val o = try {
            lookupUser(JSONObject().put("handle", h))
        } catch (e: NetError) {
            // Only not_found maps to null. Offline, timeout and other NetErrors reach the caller
            // unwrapped.
            if (e.code != "not_found") throw e
            return null
        } ?: return null
        val p = profileFrom(o) ?: return null
        // A response whose handle normalizes differently from the one asked for is rejected.
        return if (Logic.USER_ID_RE.matches(p.id) && AppStore.normalizeHandle(p.handle) == h) p else null
    }

    /** Ouvre (ou retrouve) la conversation directe avec un @handle. */
    suspend fun openDm(handle: String): Result<Conversation> = withContext(ctx) { openDmBody(handle) }

    /**
     * Open (or create) the DM from a /find card — the profile IS the
     * handle.
     */
    suspend fun openFound(profile: Profile): Result<Conversation> = withContext(ctx) { openFoundBody(profile) }

    /**
     * Opens the DM with a known contact. Returns the conversation, or null
     * when [userId] is not a contact.
     */
    suspend fun ensureDm(userId: String): Conversation? = withContext(ctx) {
        // Returns null without creating a conversation when userId is not a contact.
        store.contactJson(userId) ?: return@withContext null // pas de DM sans adresse — l'ami confirme
        val id = store.ensureConvo("dm", userId, null).optString("id")
        store.conversation(id)
    }

    /**
     * Run a step detached from the caller: on its own coroutine in [scope],
     * so cancelling the caller doesn't cancel the step.
     */
    internal suspend fun <T> detached(block: suspend () -> T): T {
        // Fails fast if the caller is already cancelled, so no detached step starts for it. Once
        // launched, the step runs in scope: cancelling the caller only stops the wait, and a
        // failure inside block is rethrown here by await.
        coroutineContext.ensureActive()
        return scope.async {
            block()
        }.await()
    }

    /** Create a group. Returns the group. */
    suspend fun createGroup(kind: String, name: String?, handles: List<String>): Result<Group> =
        withContext(ctx) {
        runCatching {
        // Repeated handles resolve to one id, and the input order is kept for the request.
        val ids = LinkedHashSet<String>()
        for (raw in handles) {
            val h = AppStore.normalizeHandle(raw)
            // Malformed handles are skipped silently rather than failing the whole group.
            if (!AppStore.HANDLE_RE.matches(h)) continue
            try {
                val f = lookupHandle(h)
                val (memberId, already) = pinFound(f, h)
                if (!already) ids.add(memberId)
            } catch (e: ChatError) {
                // Handles that can't be resolved are left out.
            }
        }
        // No group request is sent when every handle was malformed, unresolved or already reported
        // by pinFound.
        if (ids.isEmpty()) throw ChatError("invalid", "Aucun pseudo valide")
        // Create the group on the server with the resolved member ids.
        return@runCatching createGroupWith(kind, name, ids.toList())
        }
    }
    internal suspend fun createGroupWith(
        kind: String, name: String?, ids: List<String>
    ): Group {
        val j = try {
            net.request(
                "group.create",
                JSONObject().put("kind", kind).put("name", name).put("members", JSONArray(ids)),
                listOf("group.info"),
                timeout = 20_000L
            )
        } catch (e: NetError) {
            // The network error code is kept so callers can tell failures apart.
            throw ChatError(e.code, errorText(e))
        }
        val g = j.optJSONObject("group")
        val gid = if (g != null) str(g, "id") else null
        if (g == null || gid == null) throw ChatError("invalid", "Création impossible")
        // Holding chain keeps applying the group info, attesting and handing out keys as one step
        // with respect to other chain changes, such as approveMember.
        chain.withLock {
            applyGroupInfo(g)
            val local = store.groupJson(gid)
            if (local != null) {
                // Only requested ids that the applied group lists as members are attested and
                // given a key.
                val members = ids.filter { uid -> Logic.isMember(local, uid) }
                store.attest(gid, members)
                // Hand the current group key to every attested member; rekey
                // only if there is no key yet.
                val currentKey = store.currentGroupKey(gid)
                // With no current key, rekey creates one; otherwise the existing key id is sent to
                // each attested member.
                if (currentKey == null) rekey(local)
                else for (uid in members) sendGroupKey(gid, uid, currentKey.first)
            }
        }
        return store.group(gid) ?: throw ChatError("invalid", "Création impossible")
    }

    /** Add a member by @handle (admin only): resolve and pin the found
     *  profile, then run the group steps detached from this caller. Manager
     *  is checked before the lookup. */
    suspend fun addMember(groupId: String, handle: String) {
        withContext(ctx) {
        val g = store.groupJson(groupId)
            ?: throw ChatError("not_found", "Groupe introuvable")
        // The admin check runs before lookupHandle, so non-admins trigger no lookup.
        if (!Logic.isManager(g, getMe())) throw ChatError("forbidden", "Action réservée aux administrateurs")
        val h = AppStore.normalizeHandle(handle)
        if (!AppStore.HANDLE_RE.matches(h)) throw ChatError("invalid_handle", "@pseudo invalide")
        val f = lookupHandle(h)
        val (memberId, already) = pinFound(f, h)
        if (already || Logic.isMember(g, memberId)) throw ChatError("already", "Déjà membre")
        // addMemberLocked keeps running even if this caller is cancelled mid-way.
        detached { addMemberLocked(groupId, memberId) }
        }
    }

    /** Approve a pending join request (admin only). Returns whether the
     *  member was admitted. */
    suspend fun approveMember(groupId: String, userId: String): Boolean = withContext(ctx) {

        // Serialized with the other group-chain changes.
        return@withContext chain.withLock {
            val g = store.groupJson(groupId)
                ?: return@withLock false
            // Only an existing contact can be approved.
            if (store.contactJson(userId) == null) return@withLock false
            // Admin only.
            if (!Logic.isManager(g, getMe())) return@withLock false
            // Already attested: nothing to approve.
            if (store.isAttested(groupId, userId)) return@withLock false
            admitMember(groupId, userId, "approved")
        }
    }

    // ── Groupes ────────────────────────────────────────────────────────────────

    suspend fun removeMember(groupId: String, userId: String) {
        withContext(ctx) {
            if (store.groupJson(groupId) != null) {
                // Only when the group is known locally; otherwise the call does nothing.
                detached { removeMemberBlock(groupId, userId) }
            }
        }
    }

    suspend fun setRole(groupId: String, userId: String, role: String) {
        withContext(ctx) {
            try {
                net.request(
                    "group.setRole",
                    JSONObject().put("groupId", groupId).put("userId", userId).put("role", role),
                )
            } catch (e: NetError) {
                // Only NetError is rewrapped, keeping its code; any other exception reaches the
                // caller unchanged.
                throw ChatError(e.code, errorText(e))
            }
        }
    }

    suspend fun leaveGroup(groupId: String) {
        withContext(ctx) {
            leaveGroupLocked(groupId)
        }
    }

    private suspend fun leaveGroupLocked(groupId: String) {
        val cid = "g:$groupId"
        // Read before removeGroup, so the group name is still available for the toast at the end.
        val group = store.groupJson(groupId)
        // A group that is already missing gets only local cleanup, with no leave op queued and no
        // toast.
        if (group == null) {
            // Groupe déjà absent : on nettoie seulement les restes locaux.
            forgetConvo(cid)
            store.dropGroupKeys(groupId)
            store.dropGroupData(groupId)
            return
        }
        leftGroups.add(groupId)
        forgetGroupRuntime(groupId)
        store.removeGroup(groupId)
        forgetConvo(cid)
        store.dropGroupKeys(groupId)
        store.dropGroupData(groupId)
        queueOp(JSONObject().put("leave", groupId))
        profile.prune()
        toast("Vous avez quitté " + group.optString("name"))
    }

    // ── Profil ─────────────────────────────────────────────────────────────────

    suspend fun setProfile(displayName: String?, handle: String?) {
        val body = JSONObject()
        if (displayName != null) {
            body.put("displayName", displayName.trim())
        }
        if (handle != null) {
            body.put("handle", AppStore.normalizeHandle(handle))
        }
        // Premier enregistrement du profil tant qu'aucun handle n'est connu.
        val firstTime = store.meHandle().isEmpty()
        val res = net.request("profile.set", body, listOf("profile.ok"), null, 15000L, firstTime)
        val remote = res.optJSONObject("profile")
        if (remote != null) {
            // A profile already held by net takes precedence over the one carried in this
            // response.
            store.setMe(net.lastProfile ?: remote)
            return
        }
        // No profile came back in the response, so each field takes the value sent, and a field
        // passed as null keeps its current local value.
        store.setMe(
            JSONObject()
                .put("displayName", body.opt("displayName") ?: store.meName())
                .put("handle", body.opt("handle") ?: store.meHandle())
        )
    }

    suspend fun wipeHistory() {
        cancelAllPendingSends()
        store.wipeHistory()
    }

    fun safetyNumber(userId: String): String? {
        val session = store.session() ?: return null
        val contact = store.contact(userId) ?: return null
        // Null covers three cases: no session, an unknown contact, or the crypto call throwing.
        return try {
            crypto.safetyNumber(session.identityPub, contact.identityPub)
        } catch (e: Exception) {
            null
        }
    }

    fun callDeps(onNotify: (String, String) -> Unit) = CallDepsImpl(this, onNotify)

    /** Attend que le thread du moteur et la chaîne d'envoi soient au repos. */
    internal suspend fun idle() {
        // Three steps: the first empty hop waits out tasks already queued on the single engine
        // thread, the lock waits for whoever holds the send chain, and the second hop catches work
        // that holder posted back onto the engine thread.
        withContext(ctx) { }
        chain.withLock { }
        withContext(ctx) { }
    }
}
