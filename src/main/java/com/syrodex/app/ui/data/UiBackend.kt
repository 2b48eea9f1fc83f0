package com.syrodex.app.ui.data

import android.content.Context
import android.content.Intent
import android.view.View

import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Group
import com.syrodex.app.contract.InitResult
import com.syrodex.app.contract.Message
import com.syrodex.app.contract.NetState
import com.syrodex.app.contract.Profile
import com.syrodex.app.contract.Timer
import com.syrodex.app.contract.VpnExit

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The backend surface the UI talks to: state as flows, user actions as methods.
 */
interface UiBackend {
    val me: StateFlow<UiMe?>
    val conversations: StateFlow<List<Conversation>>
    val missedRows: StateFlow<List<Conversation>>
    val groups: StateFlow<List<Group>>
    val contacts: StateFlow<List<Contact>>
    /**
     * [GroupCallBars.callActive] treats every state except Idle and Ended as occupying the engine.
     */
    val call: StateFlow<UiCall>
    val netState: StateFlow<NetState>
    /** Receive-chime opt-in. */
    val messageSound: StateFlow<Boolean>
    /** Speakerphone toggle state. */
    val speakerOn: StateFlow<Boolean>
    /** The default disappearing-message timer for new conversations, per kind. */
    val defaultTimerDm: StateFlow<Timer>
    val defaultTimerGroup: StateFlow<Timer>
    /** A host view rendering [peerId]'s video; release it with [releaseVideoView]. */
    fun createVideoView(context: Context, peerId: String?): View?
    fun releaseVideoView(view: View)
    /** This device's egress VPN. */
    val vpn: StateFlow<UiVpn?>
    /** Whether an egress VPN exists on this backend. */
    val vpnAvailable: Boolean
    /** The chosen exit. */
    val vpnExit: StateFlow<String?>
    /** The advertised exit relays. */
    val vpnExits: StateFlow<List<VpnExit>>
    /** Refreshes [vpnExits]. */
    fun vpnRefreshExits()

    // ── user actions ──
    suspend fun setServerUrl(url: String)
    suspend fun setProfile(displayName: String?, handle: String?)
    /** Creates the account; [onPhase] reports each step's text. */
    suspend fun createAccount(
        displayName: String,
        handle: String,
        onPhase: (String) -> Unit = {},
    )
    suspend fun setRole(groupId: String, userId: String, role: String)
    suspend fun renameGroup(groupId: String, name: String)
    suspend fun addMember(groupId: String, handle: String)
    suspend fun removeMember(groupId: String, userId: String)
    /** Admits a pending join request. */
    suspend fun approveMember(groupId: String, userId: String)
    suspend fun leaveGroup(groupId: String)
    suspend fun deleteAccount()
    suspend fun resetLocalData()
    /** Wipes the message history, keeping the account. */
    suspend fun wipeHistory()
    /** Returns the account backup code. */
    suspend fun exportAccount(passphrase: String): String
    /** Replaces this device's account with the one in [token]. */
    suspend fun importAccount(token: String, passphrase: String)
    suspend fun openDm(handle: String): Conversation
    /**
     * Returns nothing, so the call's progress shows up only in [call].
     */
    fun startCall(peerId: String, video: Boolean)
    /** Whether calls are available on this backend. */
    val callsAvailable: Boolean
    /** Whether the OS withholds full-screen call notifications. */
    fun fullScreenCallsDenied(): Boolean
    /** The system settings page where full-screen call notifications are granted. */
    fun fullScreenCallsSettingsIntent(): Intent?
    fun startGroupCall(groupId: String, video: Boolean)
    /**
     * Android lets an app run a VPN only after the user consents; if [vpnPrepareIntent] returns an
     * intent, it has to be approved first.
     */
    suspend fun vpnConnect(exit: String? = null)
    suspend fun vpnDisconnect()
    /** The OS VPN consent intent; null when there is nothing to approve. */
    fun vpnPrepareIntent(): Intent?
    fun startScreenShare(projectionResult: Intent)
    fun stopScreenShare()
    fun switchCamera()
    fun toggleCamera()
    fun acceptCall()
    fun declineCall()
    fun hangUp()
    fun toggleMute()
    fun setSpeaker(on: Boolean)
    suspend fun sendText(convId: String, text: String)

    fun openedConvo(convId: String?)
    fun markSeen(convId: String)
    fun resumeHere()
    suspend fun retryMessage(id: String)
    suspend fun setTimer(convId: String, timer: Timer)
    /** Deletes the messages [ids] locally only. */
    suspend fun deleteForMe(convId: String, ids: List<String>)
    /** [both]: also delete the conversation for the peer. */
    suspend fun deleteConversation(convId: String, both: Boolean)
    /** Retracts the messages [ids] for everyone. */
    suspend fun deleteForEveryone(convId: String, ids: List<String>)
    /** Is [userId] an established DM contact? */
    fun isContact(userId: String): Boolean
    /** Opens a conversation with a found profile and returns it. */
    suspend fun openFound(profile: Profile): Conversation
    /** Accepts [userId]'s changed key. */
    suspend fun acceptKeyChange(userId: String)
    fun setStartOnBoot(on: Boolean)
    /** Toggles the receive chime. */
    fun setMessageSound(on: Boolean)
    /** The settings page granting permission to install updates. */
    fun updateInstallPermissionIntent(): Intent?
    suspend fun checkUpdate()
    suspend fun installUpdate()
    suspend fun downloadUpdate()
    val startOnBoot: StateFlow<Boolean>
    val update: StateFlow<UiUpdate>
    val updateAvailable: Boolean
    suspend fun boot(): InitResult
    /** The app version string. */
    val appVersion: String
    /** The relay this session runs. */
    val runningServerUrl: String
    /** The persisted server override. */
    val serverUrl: StateFlow<String>

    /**
     * The result is a raw string; [ThemeMode.of] maps any unrecognised value, null included, to
     * SYSTEM.
     */
    suspend fun loadTheme(): String?
    /** Synchronous read of the theme to start with. */
    fun initialTheme(): String?
    suspend fun saveTheme(value: String)
    suspend fun setDefaultTimer(kind: String, timer: Timer)

    suspend fun lookup(handle: String): Profile?
    /** The live message list of [convId]. */
    fun messages(convId: String): StateFlow<List<Message>>
    fun isAttested(groupId: String, userId: String): Boolean
    suspend fun createGroup(kind: String, name: String, handles: List<String>): Group
    suspend fun openDmWith(userId: String): Conversation
    /**
     * Unlike a StateFlow, a SharedFlow does not merge equal consecutive values, so the same
     * message sent twice is emitted twice.
     */
    val toasts: SharedFlow<String>
}
