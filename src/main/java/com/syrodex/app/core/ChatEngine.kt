package com.syrodex.app.core

import com.syrodex.app.contract.CallBridge
import com.syrodex.app.contract.CryptoFacade
import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.ServerEvent
import com.syrodex.app.profile.ProfileSync
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

class ChatEngine(
    private val store: AppStore,
    private val net: SyrodexNet,
    private val crypto: CryptoFacade,
    @Volatile var calls: CallBridge?,
    private val now: () -> Long,
) {
    constructor(store: AppStore, net: SyrodexNet, crypto: CryptoFacade, calls: CallBridge?) :
        this(store, net, crypto, calls, System::currentTimeMillis)

    private class Retry(var n: Int, var job: Job?)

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
        // Exactly 16 lowercase hex characters; uppercase or any other length does not match.
        private val KID_RE = Regex("^[0-9a-f]{16}$")
    }

    // Queue sequentielle unique : le travail async passe par ctx.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "syrodex-chat").apply { isDaemon = true }
    }
    /**
     * One thread runs one coroutine step at a time, so state touched only from ctx needs no locks.
     */
    private val ctx = executor.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps a failed child from cancelling the scope and its other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + ctx)
    /** Boucle de traitement unique : un traitement à la fois. */
    private val chain = Mutex()

    // Capacite Int.MAX pour ne jamais perdre un evenement.
    private val inbox = Channel<ServerEvent>(Channel.UNLIMITED)
    private var ackJob: Job? = null
    private var gotJob: Job? = null
    private var purgeJob: Job? = null
    private var opsJob: Job? = null
    private var pendingEnvJob: Job? = null
    private var current: String? = null
    private var started = false
    private var queueFullToastAt = 0L

    /** Événements par lesquels le moteur parle à l’UI (dialogues, toasts). */
    private val _notices = MutableSharedFlow<ChatNotice>(extraBufferCapacity = 256)
    val notices: SharedFlow<ChatNotice> = _notices.asSharedFlow()
    /**
     * Drops the notice instead of suspending when subscribers leave 256 notices undelivered; with
     * no subscriber the notice is simply lost.
     */
    private fun notice(n: ChatNotice) { _notices.tryEmit(n) }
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
    private val myAdds = HashMap<String, MutableSet<String>>()
    /** Membres qu’on veut retirer une fois leur arrivée confirmée — conv → cibles. */
    private val myRemovals = HashMap<String, MutableSet<String>>()
    private val arrivals = HashMap<String, Job>()
    private val keyReq = HashMap<String, KeyReq>()
    private val keyReqTimers = HashMap<String, Job>()
    private val catchUpAsked = HashMap<String, Long>()  // conv → dernier maxTs demandé
    private val catchUpTimers = HashMap<String, Job>()
    private val catchUpAt = HashMap<String, Long>()     // conv → dernière demande
    private val keyAnswers = HashMap<String, Long>()    // user → dernière réponse de clé
    private val refreshedAt = HashMap<String, Long>()   // user → dernière auto-MAJ de profil déclenchée
    private val rejectedAt = HashMap<String, Long>()    // conv → dernière notif de refus
    private val gotQueue = ArrayList<String>()
    private val inflight = HashSet<String>()
    private val retries = HashMap<String, Retry>()
    private val opsBusy = HashSet<String>()
    private val leftGroups = HashSet<String>()
    /**
     * Keeps insertion order, so iteration starts with the oldest entry.
     */
    private val tombs = LinkedHashMap<String, Tomb>()
    // ---- helpers ----
    private fun nextTs(): Long = clock.next()
    private val me: String get() = store.session()?.userId ?: ""
    /**
     * Couche de sync de profil. Le moteur lui fournit le scope dont ses coroutines
     * s’annulent, l’horloge et l’envoi bloquant.
     */
    internal val profile = ProfileSync(store, object : ProfileSync.Port {
        override val scope get() = this@ChatEngine.scope
        override fun nextTs() = this@ChatEngine.nextTs()
        override suspend fun sendDm(to: String, payload: JSONObject) =
            this@ChatEngine.profileSend { rid -> sendDmBlock(to, payload, rid, normal = false) }
        override suspend fun sendGm(groupId: String, payload: JSONObject) =
            this@ChatEngine.profileSend { rid -> sendGmBlock(groupId, payload, rid) }
    }, now)
    /**
     * Envoi bloquant de la couche profil : échoue hors ligne ([NetError] « offline »), sinon
     * réserve un requestId et attend le bloc au plus 60 s.
     */
    private suspend fun profileSend(block: suspend (requestId: String) -> String) {
        withContext(ctx) {
            // Checked before a requestId is reserved, so an offline failure never leaves one to
            // cancel.
            if (!net.isReady()) throw NetError("offline", "Hors ligne")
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
}
