package com.syrodex.app.core

import com.syrodex.app.contract.CallDeps
import com.syrodex.app.contract.CryptoFacade
import com.syrodex.app.contract.NetError
import com.syrodex.app.profile.ProfileSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.HashSet
import java.util.concurrent.Executors

/** Erreur de flux chat (code stable + message lisible FR). */
class ChatError(val code: String, override val message: String = code) : Exception(message)

class ChatEngine(
    private val store: AppStore,
    private val net: SyrodexNet,
    private val crypto: CryptoFacade,
    private val profile: ProfileSync,
) {
    /** Coroutine scope racine du moteur. */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /** Thread dédié du moteur : sérialise tout. */
    private val ctx = Executors.newSingleThreadExecutor { r -> Thread(r, "syrodex-engine").apply { isDaemon = true } }.asCoroutineDispatcher()
    private val chain = Mutex()

    // ── État groupe ────────────────────────────────────────────────────────────
    private val senderkeys = HashMap<String, SenderKeys>()
    /**
     * These maps and sets are plain HashMap and HashSet with no locking of their own; reads and
     * writes are meant to go through the single engine thread.
     */
    private val pairwise = HashMap<String, PairwiseGroup>()
    private val pendingRekeys = HashMap<String, Int>()
    private val groupBusy = HashSet<String>()
    private val shareBusy = HashSet<String>()
    private val leftGroups = HashSet<String>()           // groupes quittés
    private val blocked = HashSet<String>()              // userId bloqués
    private val rekeyEpoch = HashSet<String>()
    private var retentionMs: Long = SECRETS_RETENTION_MS
    private var relayDown: Boolean = false               // bannière + mode dégradé
    private var progressFor: String? = null
    private var progressGroupFor: String? = null
    private var gapTask: kotlinx.coroutines.Job? = null

    // ── Flux état → UI ─────────────────────────────────────────────────────────
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations
    private val _threads = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    val threads: StateFlow<Map<String, List<ChatMessage>>> = _threads
    private val _uploadProgress = MutableStateFlow<Map<String, Pair<Double, String>>>(emptyMap())
    val uploadProgress: StateFlow<Map<String, Pair<Double, String>>> = _uploadProgress
    private val _groupUploadProgress = MutableStateFlow<Map<String, Triple<Double, Int, String>>>(emptyMap())
    val groupUploadProgress: StateFlow<Map<String, Triple<Double, Int, String>>> = _groupUploadProgress
    private val _statusLine = MutableStateFlow(net.connLabel)
    val statusLine: StateFlow<String> = _statusLine
    private val _incomingRequests = MutableStateFlow<List<IncomingRequest>>(emptyList())
    val incomingRequests: StateFlow<List<IncomingRequest>> = _incomingRequests

    // ── Groupes ────────────────────────────────────────────────────────────────

    suspend fun removeMember(groupId: String, userId: String) {
        withContext(ctx) {
            if (store.groupJson(groupId) != null) {
                detached {
                    // Sent only when the group is known locally; otherwise the call does nothing.
                    net.request("group.removeMember", JSONObject().put("groupId", groupId).put("userId", userId))
                }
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

    suspend fun renameGroup(groupId: String, name: String) {
        withContext(ctx) {
            net.request("group.rename", JSONObject().put("groupId", groupId).put("name", name))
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
        // No profile came back in the response, so each field passed as null keeps its current
        // local value.
        store.setMe(
            JSONObject()
                .put("displayName", displayName ?: store.meName())
                .put("handle", handle ?: store.meHandle())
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

    fun callDeps(onNotify: (String, String) -> Unit): CallDeps = object : CallDeps {
        override fun notify(title: String, body: String) = onNotify(title, body)
    }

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

// Résultat d'une opération de groupe côté moteur.
private class GroupApply(val convId: String, val replaced: ChatMessage? = null)

// Issue d'un message groupe côté client : en attente du pair clé (latent), en
// attendant notre propre resync, ou traité.
private sealed class GroupInbound {
    class Parked : GroupInbound()
    class Deferred : GroupInbound()
    class Applied(val apply: GroupApply) : GroupInbound()
}

private data class EncSender(val kind: Int, val plaintext: ByteArray, val sealedBoxDev: ByteArray?)

// kind 0 = canal de contrôle audio.
private const val CALL_CONTROL_KIND = 0

// Compte invités + identités.
private class GuestMaterial(
    val busPin: String,
    val plainHandles: String,
    val invite: ByteArray,
    val inviteHex: String,
    val name: String,
)

private class SenderKeys(val state: ByteArray, val epoch: Int) {
    /**
     * Copies the state bytes, so changes made through the copy never reach this instance.
     */
    fun copy(): SenderKeys = SenderKeys(state.copyOf(), epoch)
}

private class PairwiseGroup(val states: HashMap<Pair<String, Int>, ByteArray>, val epoch: Int, val iAmAdmin: Boolean)
private class PairwiseLoad(val messages: List<ChatMessage>, val groups: List<Pair<String, Long>>)
private class GapStatus(val groupId: String, val gaps: Int)
