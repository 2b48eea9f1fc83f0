package com.syrodex.app.core

// The parts of ChatEngine that belong to another program: sender keys, pairwise groups,
// relay state and its UI flows. Not built (listed in build-excludes.txt).

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.HashSet

class ChatEngine(app: App, private val store: AppStore) {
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
