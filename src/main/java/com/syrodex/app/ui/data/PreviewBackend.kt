/*
 * Implements UiBackend fully in memory. It seeds a few contacts, one group, three conversations
 * and one message thread, then answers each UI action by rewriting its MutableStateFlows, so
 * observing screens refresh on their own. Conversations, contacts, groups and the lazily built
 * per-conversation message map are shared by all actions, which mostly replace the matching item
 * by id inside update. Network, video, update download and member addition only flip flags, emit a
 * toast or do nothing. boot reports initResult, which createAccount and deleteAccount change, so a
 * later boot reflects those calls.
 */
package com.syrodex.app.ui.data

import android.content.Context
import android.content.Intent
import android.view.View
import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Group
import com.syrodex.app.contract.InitResult
import com.syrodex.app.contract.Member
import com.syrodex.app.contract.Message
import com.syrodex.app.contract.NetState
import com.syrodex.app.contract.Profile
import com.syrodex.app.contract.Timer
import com.syrodex.app.contract.VpnExit
import com.syrodex.app.vpn.VpnExits
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Faux backend peuplé de conversations de démonstration pour les @Preview.
 * Les actions mutent les flux locaux.
 */
class PreviewBackend(
    seeded: Boolean = true,
    initial: InitResult = InitResult.Ready,
) : UiBackend {

    /**
     * Returned by boot. createAccount sets it to Ready and deleteAccount sets it to NoIdentity.
     */
    private var initResult: InitResult = initial
    /**
     * Fixed reference instant, so seeded times stay the same on every render. For example, now -
     * 60_000 is one minute before it and now - 90_000_000 is 25 hours before it.
     */
    private val now = 1_758_540_000_000L
    /**
     * Public so preview code can pass the seeded contact ids to screens.
     */
    val alice = Contact("a1b2c3d4e5f60718293a4b5c6d7e8f90", "alice", "Alice Martin", "", "", "", true, null)
    val bob = Contact("0f1e2d3c4b5a69788796a5b4c3d2e1f0", "bob", "Bob", "", "", "", true, null)
    /**
     * Used as the sender of the user's own messages and as the owner member of the seeded group.
     */
    private val meId = "ffeeddccbbaa99887766554433221100"

    /**
     * Null when unseeded, which models an account that does not exist yet until createAccount
     * fills it.
     */
    override val me = MutableStateFlow<UiMe?>(
        if (seeded) UiMe(
            meId, "Dimitri", "dimitri", "",
            "12345 67890 12345 67890 12345 67890 12345 67890 12345 67890 12345 67890",
        ) else null,
    )
    override val contacts = MutableStateFlow(if (seeded) listOf(alice, bob) else emptyList<Contact>())
    /**
     * Only Alice is in the attested set, so isAttested("g1", alice.id) is true and the same check
     * for Bob is false.
     */
    override val groups = MutableStateFlow(
        if (seeded) listOf(
            Group("g1", "group", "Famille", "owner",
                listOf(Member(meId, "dimitri", "Dimitri", "owner"),
                       Member(alice.id, "alice", "Alice Martin", "admin"),
                       Member(bob.id, "bob", "Bob", "member")),
                setOf(alice.id), "k1", Timer.DEFAULT_GROUP),
        ) else emptyList<Group>(),
    )
    /**
     * Ids follow "d:<peerId>" for direct chats and "g:<groupId>" for groups. openDmWith and
     * createGroup build ids the same way and prepend them, so newer items sit first.
     */
    override val conversations = MutableStateFlow(
        if (seeded) listOf(
            Conversation("d:${alice.id}", "dm", alice.id, null, "Alice Martin", "À tout à l’heure !", now - 60_000, 2, Timer.DEFAULT_DM, false),
            Conversation("g:g1", "group", null, "g1", "Famille", "Bob : On se voit dimanche ?", now - 3_600_000, 0, Timer.DEFAULT_GROUP, false),
            Conversation("d:${bob.id}", "dm", bob.id, null, "Bob", null, now - 90_000_000, 0, Timer.OFF, false, missedCalls = 1),
        ) else emptyList<Conversation>(),
    )
    /**
     * Nothing in this class ever changes it, so it stays empty.
     */
    override val missedRows = MutableStateFlow(emptyList<Conversation>())

    /**
     * Keyed by conversation id. An entry exists only once seeded or once messages has been called
     * for that id.
     */
    private val msgs = HashMap<String, MutableStateFlow<List<Message>>>()

    /**
     * Only Alice's conversation gets seeded messages. The group and Bob threads start empty when
     * first opened.
     */
    init {
        if (seeded) {
            val convId = "d:${alice.id}"
            msgs[convId] = MutableStateFlow(
                listOf(
                    Message("m1", convId, alice.id, "Salut ! Tu as reçu le document ?", now - 400_000, false, "delivered", now + 80_000_000, false, Timer.DEFAULT_DM),
                    Message("m2", convId, meId, "Oui, merci. Je le relis ce soir.", now - 300_000, true, "delivered", now + 80_000_000, false, Timer.DEFAULT_DM),
                    Message("m3", convId, "", "Messages éphémères : 24 h", now - 200_000, false, "sent", null, system = true),
                    Message("m4", convId, meId, "Parfait", now - 100_000, true, "sent", null, false, Timer.DEFAULT_DM),
                    Message("m5", convId, alice.id, "À tout à l’heure !", now - 60_000, false, "delivered", null, false),
                ),
            )
        }
    }

    /**
     * getOrPut stores the new empty flow, so later calls for the same id share it. The result is
     * declared as StateFlow but is really a MutableStateFlow, which sendText and deleteForMe cast
     * back to write into.
     */
    override fun messages(convId: String): StateFlow<List<Message>> =
        msgs.getOrPut(convId) { MutableStateFlow(emptyList()) }

    override val netState = MutableStateFlow<NetState>(NetState.Online)
    override val defaultTimerDm = MutableStateFlow(Timer.DEFAULT_DM)
    override val defaultTimerGroup = MutableStateFlow(Timer.DEFAULT_GROUP)
    override val call = MutableStateFlow<UiCall>(UiCall.Idle)
    override val vpn = MutableStateFlow(UiVpn())
    override val update = MutableStateFlow(UiUpdate(version = "1.0.0"))
    override val serverUrl = MutableStateFlow("https://messenger.example")
    override val runningServerUrl = "https://messenger.example"
    /**
     * With collectors attached, up to 8 pending toasts fit in the buffer so tryEmit does not
     * suspend. Beyond that, tryEmit returns false and the toast is dropped.
     */
    private val toastFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val toasts: SharedFlow<String> = toastFlow
    override val appVersion = "1.0.0"
    override val callsAvailable = true
    override val speakerOn = MutableStateFlow(false)
    override val messageSound = MutableStateFlow(true)
    override val startOnBoot = MutableStateFlow(false)
    override val vpnAvailable = true
    override val updateAvailable = true
    /**
     * Copies the built-in list and flags only indices 0 and 1 as recommended.
     */
    override val vpnExits = MutableStateFlow<List<VpnExit>>(VpnExits.BUILT_IN.mapIndexed { i, e -> e.copy(recommended = i < 2) })
    /**
     * Selected exit id. vpnConnect falls back to it when no exit is given.
     */
    override val vpnExit = MutableStateFlow("nl-ams")

    /**
     * Kept only in memory and null until saveTheme is called.
     */
    private var theme: String? = null
    override fun initialTheme(): String? = theme
    override suspend fun loadTheme(): String? = theme
    override suspend fun saveTheme(value: String) { theme = value }

    override suspend fun boot(): InitResult = initResult
    /**
     * onPhase is never invoked. The account is created at once, and the next boot returns Ready.
     */
    override suspend fun createAccount(displayName: String, handle: String, onPhase: (String) -> Unit) {
        me.value = UiMe(meId, displayName, handle, "",
            "12345 67890 12345 67890 12345 67890 12345 67890 12345 67890 12345 67890")
        initResult = InitResult.Ready
    }
    override suspend fun importAccount(token: String, passphrase: String) {
        // Only the passphrase length is checked and the token is ignored. A 7-character passphrase
        // throws, while an 8-character one returns without changing any state.
        if (passphrase.length < 8) throw UiError("bad_token", "Token ou phrase secrète incorrects")
    }
    /**
     * Returns the same constant JSON string whatever the passphrase is.
     */
    override suspend fun exportAccount(passphrase: String): String = "{\"v\":1,\"iv\":\"…\",\"salt\":\"…\",\"ct\":\"…\"}"
    override suspend fun setProfile(displayName: String?, handle: String?) {
        // A null argument keeps the current field. Nothing happens while me is null.
        me.update { it?.copy(displayName = displayName ?: it.displayName, handle = handle ?: it.handle) }
    }
    override suspend fun setServerUrl(url: String) { serverUrl.value = url }
    /**
     * Empties every message flow created so far. Conversation previews and unread counts are left
     * unchanged.
     */
    override suspend fun wipeHistory() { msgs.values.forEach { it.value = emptyList() } }
    override suspend fun deleteAccount() {
        me.value = null
        initResult = InitResult.NoIdentity
    }
    /**
     * Leaves me, the message map and the call state as they are.
     */
    override suspend fun resetLocalData() {
        conversations.value = emptyList(); contacts.value = emptyList(); groups.value = emptyList()
    }
    override fun resumeHere() { netState.value = NetState.Online }

    /**
     * Only searches existing contacts, by exact handle match.
     */
    override suspend fun lookup(handle: String): Profile? =
        contacts.value.find { it.handle == handle }?.let { Profile(it.id, it.handle, it.displayName) }
    override suspend fun openDm(handle: String): Conversation {
        val c = contacts.value.find { it.handle == handle }
            ?: throw UiError("not_found", "@$handle introuvable")
        return openDmWith(c.id)
    }
    override suspend fun openFound(profile: Profile): Conversation = openDmWith(profile.id)
    /**
     * True when the contact entry has known set, or when any group lists the id as attested.
     */
    override fun isContact(userId: String): Boolean =
        contacts.value.firstOrNull { it.id == userId }?.known == true ||
            groups.value.any { userId in it.attested }
    override suspend fun openDmWith(userId: String): Conversation {
        // Only direct conversations carry a peerId, so a group conversation never matches here.
        conversations.value.find { it.peerId == userId }?.let { return it }
        // userId must belong to a contact. Otherwise first throws NoSuchElementException.
        val c = contacts.value.first { it.id == userId }
        // A new conversation takes the current default DM timer.
        val conv = Conversation("d:$userId", "dm", userId, null, c.displayName, null, System.currentTimeMillis(), 0, defaultTimerDm.value, false)
        conversations.update { listOf(conv) + it }
        return conv
    }

    override suspend fun sendText(convId: String, text: String) {
        // The id comes from nanoTime. The status stays "pending" because retryMessage does nothing
        // and no other code advances it, and the conversation preview is not updated.
        val m = Message("m${System.nanoTime()}", convId, meId, text, System.currentTimeMillis(), true, "pending", null, false)
        val s = messages(convId) as MutableStateFlow<List<Message>>
        s.update { it + m }
    }
    override suspend fun retryMessage(id: String) {}
    override suspend fun deleteForMe(convId: String, ids: List<String>) {
        val s = messages(convId) as MutableStateFlow<List<Message>>
        // Ids that are not in the list are simply ignored.
        s.update { it.filterNot { m -> m.id in ids } }
    }
    override suspend fun deleteForEveryone(convId: String, ids: List<String>) = deleteForMe(convId, ids)
    /**
     * both is ignored. Messages stay in msgs, so reopening the same id shows them again.
     */
    override suspend fun deleteConversation(convId: String, both: Boolean) {
        conversations.update { it.filterNot { c -> c.id == convId } }
    }
    override suspend fun setTimer(convId: String, timer: Timer) {
        conversations.update { list -> list.map { if (it.id == convId) it.copy(timer = timer) else it } }
    }
    override suspend fun setDefaultTimer(kind: String, timer: Timer) {
        // Any kind other than "dm" changes the group default.
        if (kind == "dm") defaultTimerDm.value = timer else defaultTimerGroup.value = timer
    }

    /**
     * handles are ignored. The group starts with the current user as its only owner member and an
     * empty attested set, and its "g:" conversation is prepended.
     */
    override suspend fun createGroup(kind: String, name: String, handles: List<String>): Group {
        val g = Group("g${System.nanoTime()}", kind, name, "owner",
            listOf(Member(meId, me.value?.handle, me.value?.displayName ?: "", "owner")),
            emptySet(), null, defaultTimerGroup.value)
        groups.update { it + g }
        val conv = Conversation("g:${g.id}", kind, null, g.id, name, null, System.currentTimeMillis(), 0, g.timer, false)
        conversations.update { listOf(conv) + it }
        return g
    }
    /**
     * Only emits a toast. The group's member list does not change.
     */
    override suspend fun addMember(groupId: String, handle: String) { toastFlow.tryEmit("@$handle ajouté") }
    override suspend fun removeMember(groupId: String, userId: String) {
        groups.update { gs -> gs.map { g -> if (g.id == groupId) g.copy(members = g.members.filterNot { it.id == userId }) else g } }
    }
    override suspend fun leaveGroup(groupId: String) {
        // Removes the group and its conversation together. Its messages stay in msgs.
        groups.update { it.filterNot { g -> g.id == groupId } }
        conversations.update { it.filterNot { c -> c.groupId == groupId } }
    }
    override suspend fun setRole(groupId: String, userId: String, role: String) {
        groups.update { gs -> gs.map { g -> if (g.id == groupId) g.copy(members = g.members.map { m -> if (m.id == userId) m.copy(role = role) else m }) else g } }
    }
    override suspend fun renameGroup(groupId: String, name: String) {
        groups.update { gs -> gs.map { g -> if (g.id == groupId) g.copy(name = name) else g } }
    }
    override suspend fun approveMember(groupId: String, userId: String) {
        groups.update { gs -> gs.map { g -> if (g.id == groupId) g.copy(attested = g.attested + userId) else g } }
    }
    override suspend fun acceptKeyChange(userId: String) {
        contacts.update { it.map { c -> if (c.id == userId) c.copy(keyChange = null) else c } }
    }
    override fun markSeen(convId: String) {
        // Clears both the unread count and missed calls for that conversation.
        conversations.update { it.map { c -> if (c.id == convId) c.copy(unread = 0, missedCalls = 0) else c } }
    }
    /**
     * False for an unknown group as well as for a non-attested user.
     */
    override fun isAttested(groupId: String, userId: String) =
        groups.value.find { it.id == groupId }?.let { userId in it.attested } == true

    override fun startCall(peerId: String, video: Boolean) {
        val name = contacts.value.find { it.id == peerId }?.displayName ?: "Contact inconnu"
        // An outgoing direct call starts in CALLING with no start time. A group call starts in
        // WAITING with the current time.
        call.value = UiCall.Live(name, CallPhase.CALLING, video, false, emptyList(), null, false, video, false)
    }
    override fun startGroupCall(groupId: String, video: Boolean) {
        val name = groups.value.find { it.id == groupId }?.name ?: "Groupe"
        call.value = UiCall.Live(name, CallPhase.WAITING, video, true, emptyList(), System.currentTimeMillis(), false, video, false)
    }
    override fun acceptCall() {
        // Does nothing unless the current state is Ringing. Title, video and group flag are
        // carried over into the CONNECTING state.
        val r = call.value as? UiCall.Ringing ?: return
        call.value = UiCall.Live(r.title, CallPhase.CONNECTING, r.video, r.group, emptyList(), null, false, r.video, false)
    }
    override fun declineCall() { call.value = UiCall.Idle }
    override fun hangUp() { call.value = UiCall.Idle }
    /**
     * These toggles only act on a Live call and leave any other state untouched.
     */
    override fun toggleMute() { call.update { if (it is UiCall.Live) it.copy(muted = !it.muted) else it } }
    override fun toggleCamera() { call.update { if (it is UiCall.Live) it.copy(cameraOn = !it.cameraOn) else it } }
    override fun setSpeaker(on: Boolean) { speakerOn.value = on }
    override fun switchCamera() = Unit
    override fun startScreenShare(projectionResult: Intent) { call.update { if (it is UiCall.Live) it.copy(sharing = true) else it } }
    override fun stopScreenShare() { call.update { if (it is UiCall.Live) it.copy(sharing = false) else it } }
    /**
     * No video surface is produced, so callers get null.
     */
    override fun createVideoView(context: Context, peerId: String?): View? = null
    override fun releaseVideoView(view: View) {}
    override fun setStartOnBoot(on: Boolean) { startOnBoot.value = on }
    override fun setMessageSound(on: Boolean) { messageSound.value = on }
    /**
     * Public and mutable so a preview can simulate denied full-screen call permission.
     */
    var fullScreenDenied = false
    override fun openedConvo(convId: String?) {}
    override fun fullScreenCallsDenied() = fullScreenDenied
    override fun fullScreenCallsSettingsIntent(): Intent? = null

    override fun vpnPrepareIntent(): Intent? = null
    override suspend fun vpnConnect(exit: String?) {
        // A null exit means the currently selected exit is used, and the chosen exit is stored as
        // the new selection.
        val e = exit ?: vpnExit.value; vpnExit.value = e
        // Switches straight to connected with an address from a documentation-only range, with no
        // preparation step.
        vpn.update { it.copy(state = "connected", exit = e, since = System.currentTimeMillis(), ipAfter = "198.51.100.23") }
    }
    /**
     * since and ipAfter are cleared, but exit is kept for the next connection.
     */
    override suspend fun vpnDisconnect() { vpn.update { it.copy(state = "disconnected", since = null, ipAfter = null) } }
    override fun vpnRefreshExits() {}
    /**
     * Always reports that no update exists, and the download and install calls below do nothing.
     */
    override suspend fun checkUpdate() { update.update { it.copy(state = "none") } }
    override suspend fun downloadUpdate() {}
    override suspend fun installUpdate() {}
    override fun updateInstallPermissionIntent(): Intent? = null
}
