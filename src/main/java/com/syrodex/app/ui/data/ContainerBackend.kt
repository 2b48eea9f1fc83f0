/*
 * ContainerBackend is a single process-wide object that adapts AppContainer and AppStore to the
 * UiBackend interface the screens use. Store lists pass straight through, while network, call,
 * speaker, VPN and update state are derived flows started eagerly on a Main-thread supervisor
 * scope. A generation counter, gen, is bumped after boot and account changes so that flows keyed
 * on it subscribe again, and the second init block wires the collectors for the call overlay,
 * toasts, chat notices and foreground state. Suspend mutations go through guard, which turns any
 * failure except cancellation into UiError, and detached also runs them on the backend scope so
 * they outlive the caller.
 */
package com.syrodex.app.ui.data

import android.content.Context
import android.content.Intent
import android.view.View
import com.syrodex.app.AppContainer
import com.syrodex.app.calls.FullScreenCalls
import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Group
import com.syrodex.app.contract.InitResult
import com.syrodex.app.contract.Message
import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.NetState
import com.syrodex.app.contract.Profile
import com.syrodex.app.contract.Timer
import com.syrodex.app.contract.VpnExit
import com.syrodex.app.core.AppStore
import com.syrodex.app.core.ChatError
import com.syrodex.app.core.ChatNotice
import com.syrodex.app.core.SecureStore
import com.syrodex.app.core.renameGroup
import com.syrodex.app.core.sendText
import com.syrodex.app.crypto.CryptoException
import com.syrodex.app.crypto.Fingerprint
import com.syrodex.app.ui.AppVisibility
import com.syrodex.app.ui.CallOverlay
import com.syrodex.app.ui.logic.MessageSoundRule
import com.syrodex.app.ui.logic.ScreenPrivacy
import com.syrodex.app.ui.logic.UiRules
import com.syrodex.app.ui.notify.MessageSounds
import com.syrodex.app.ui.notify.UiNotifier
import com.syrodex.app.vpn.VpnExits
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Backend unique de l'interface. Il enveloppe [AppContainer] et [AppStore] ; les
 * opérations propagent leurs erreurs sous forme de [UiError].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ContainerBackend private constructor(internal val app: Context) : UiBackend {
  /**
   * Kotlin runs initializers and init blocks in textual order, so this must come first: the
   * property initializers below already read AppContainer.store, vpn, update and serverUrl.
   */
  init {
    AppContainer.init(app)
  }

  /** Conversation affichée (posée via [openedConvo]). */
  @Volatile private var openConv: String? = null

  /**
   * SupervisorJob keeps one failing collector from cancelling the others, and Main.immediate runs
   * work at once when already on the main thread instead of re-posting it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  /**
   * A getter rather than a cached field, so every access reads whatever store AppContainer
   * currently holds.
   */
  private val store: AppStore get() = AppContainer.store

  /** Compteur forçant la ré-émission des flux dépendants après une mutation du store. */
  private val gen = MutableStateFlow(0)

  /**
   * Returns null when there is no session. A fingerprint failure shows a dash, a missing profile
   * gives an empty display name, and an empty handle becomes null.
   */
  private fun toMe(p: com.syrodex.app.contract.Profile?): UiMe? {
    val s = store.session() ?: return null
    val fp = try { Fingerprint.ownFingerprint(s.identityPub) } catch (_: Throwable) { "—" }
    return UiMe(s.userId, p?.displayName ?: "", p?.handle?.takeIf { it.isNotEmpty() }, s.identityPub, fp)
  }

  /**
   * The first bump moves gen from 0 to 1, which is what lets the chat-notice relay in init start
   * at all; each later bump restarts it and the other gen-keyed flows.
   */
  internal fun bump() {
    gen.value = gen.value + 1
    refreshMe()
  }

  // --- UiBackend: observation réactive ---

  /** État réseau : relais de `Net.state`, ré-abonné à chaque changement de [gen]. */
  override val netState: StateFlow<NetState> =
    gen.transformLatest { NetStateFlatMap()(this, it) }
      .stateIn(scope, SharingStarted.Eagerly, NetState.Offline)

  /**
   * Seeded once here, then kept current by refreshMe from bump, the store.me collector and each
   * return to the foreground.
   */
  override val me = MutableStateFlow(toMe(store.me.value))

  /**
   * These getters pass the store's own flows through with no copy or mapping.
   */
  override val contacts: StateFlow<List<Contact>> get() = store.contacts
  override val groups: StateFlow<List<Group>> get() = store.groups
  override val conversations: StateFlow<List<Conversation>> get() = store.conversations
  override val missedRows: StateFlow<List<Conversation>> get() = store.missedRows
  override fun messages(convId: String): StateFlow<List<Message>> = store.messages(convId)

  // --- Minuterie ---

  override val defaultTimerDm = MutableStateFlow(timerOf("dm"))
  override val defaultTimerGroup = MutableStateFlow(timerOf("group"))
  /**
   * The timer is persisted first, then both default-timer flows are re-read. If the store throws,
   * guard raises UiError and the refresh is skipped.
   */
  override suspend fun setDefaultTimer(kind: String, timer: Timer) = guard { store.setDefaultTimer(kind, timer); refreshTimers() }

  /**
   * If the store read fails, "dm" falls back to DEFAULT_DM and any other kind falls back to
   * DEFAULT_GROUP.
   */
  private fun timerOf(kind: String): Timer =
    try { store.defaultTimer(kind) } catch (_: Throwable) { if (kind == "dm") Timer.DEFAULT_DM else Timer.DEFAULT_GROUP }
  /**
   * Called after boot, account creation, local reset and setDefaultTimer.
   */
  internal fun refreshTimers() { defaultTimerDm.value = timerOf("dm"); defaultTimerGroup.value = timerOf("group") }

  // --- Appels ---

  /** Les commandes délèguent au port d'appels enregistré. */
  private fun port(): UiCallPort? = CallPorts.port.value

  /** Relie le moteur d'appels du container au port s'il n'y est pas déjà. */
  private fun ensureCallPort() {
    // With no engine in the container, the current port is left as it is.
    val engine = AppContainer.calls ?: return
    // Identity comparison: a new binding is registered only when the port is not a
    // CallEngineBinding or wraps a different engine instance, so repeated calls do nothing.
    if ((CallPorts.port.value as? CallEngineBinding)?.engine !== engine) {
      CallPorts.register(CallEngineBinding(engine, scope))
    }
  }

  /**
   * transformLatest cancels collection from the previous port whenever a new one is registered.
   * The state reads Idle until a port emits.
   */
  override val call: StateFlow<UiCall> =
    CallPorts.port.transformLatest { PortCallFlatMap()(this, it) }.stateIn(scope, SharingStarted.Eagerly, UiCall.Idle)

  /**
   * Checked on each read, because a port can be registered after construction.
   */
  override val callsAvailable: Boolean get() = port() != null
  /**
   * The overlay gets the current call state before the start request. With no port, the overlay is
   * still told but nothing is dialed.
   */
  override fun startCall(peerId: String, video: Boolean) { CallOverlay.beforeStart(call.value); port()?.startCall(peerId, video) }
  override fun startGroupCall(groupId: String, video: Boolean) { CallOverlay.beforeStart(call.value); port()?.startGroupCall(groupId, video) }
  /**
   * The elvis to Unit makes each of these commands a silent no-op when no port is registered.
   */
  override fun acceptCall() = port()?.accept() ?: Unit
  override fun declineCall() = port()?.decline() ?: Unit
  override fun hangUp() = port()?.hangUp() ?: Unit
  override fun toggleMute() = port()?.toggleMute() ?: Unit
  override fun toggleCamera() = port()?.toggleCamera() ?: Unit
  override fun switchCamera() = port()?.switchCamera() ?: Unit
  override fun setSpeaker(on: Boolean) = port()?.setSpeaker(on) ?: Unit
  override fun startScreenShare(projectionResult: Intent) = port()?.startScreenShare(projectionResult) ?: Unit
  override fun stopScreenShare() = port()?.stopScreenShare() ?: Unit
  override fun createVideoView(context: android.content.Context, peerId: String?): View? = port()?.createVideoView(context, peerId)
  override fun releaseVideoView(view: View) = port()?.releaseVideoView(view) ?: Unit
  /** Rafraîchit le port d'appels. Idempotent. */
  fun refreshCalls() { ensureCallPort() }

  // --- VPN ---

  override val vpnExits: StateFlow<List<VpnExit>> = AppContainer.vpn?.exits ?: MutableStateFlow(VpnExits.BUILT_IN)
  /**
   * Without a VPN, both exit flows are fixed local defaults that never change.
   */
  override val vpnExit: StateFlow<String> = AppContainer.vpn?.selectedExit ?: MutableStateFlow("nl-ams")

  /**
   * With no VPN the status flow is empty, so combine never emits and the state stays at its
   * initial UiVpn carrying the current exit.
   */
  override val vpn: StateFlow<UiVpn> =
    combine(AppContainer.vpn?.status ?: emptyFlow(), vpnExit) { status, exit -> VpnCombiner()(status, exit) }
      .stateIn(scope, SharingStarted.Eagerly, UiVpn(exit = vpnExit.value))
  override val vpnAvailable: Boolean get() = AppContainer.vpn != null
  /**
   * Any failure while building the intent is reported as null.
   */
  override fun vpnPrepareIntent(): Intent? = try { AppContainer.vpn?.prepareIntent() } catch (_: Throwable) { null }
  override suspend fun vpnConnect(exit: String?) {
    guard {
      // Unlike disconnect, a missing VPN here is an error. The explicit exit wins, otherwise the
      // VPN's preferred exit is used.
      val v = AppContainer.vpn ?: throw UiError("unavailable", "VPN indisponible dans cette version")
      v.connect(exit ?: v.preferredExit())
    }
  }
  /**
   * With no VPN this completes without error.
   */
  override suspend fun vpnDisconnect() { guard { AppContainer.vpn?.disconnect() } }
  /**
   * Failures are swallowed, so the exit list simply keeps its last value.
   */
  override fun vpnRefreshExits() { runCatching { AppContainer.vpn?.refreshExits() } }

  // --- Mises à jour ---

  internal val currentVersion = runCatching { AppContainer.update?.currentVersion() }.getOrNull()
    ?: runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull().orEmpty()
  /**
   * Starts from a UiUpdate that holds only the version. That version comes from the updater, else
   * the package versionName, else stays empty when both lookups fail.
   */
  override val update: StateFlow<UiUpdate> = UpdateStatusMapFlow(AppContainer.update?.status ?: emptyFlow(), this)
    .stateIn(scope, SharingStarted.Eagerly, UiUpdate(currentVersion = currentVersion))
  override val updateAvailable: Boolean get() = AppContainer.update != null
  override val appVersion: String get() = currentVersion
  /**
   * Returns an intent only when an updater exists and cannot install yet. An updater that can
   * install, a missing updater or any exception all give null.
   */
  override fun updateInstallPermissionIntent(): Intent? {
    return try {
      val u = AppContainer.update ?: return null
      if (u.canInstall()) null else u.installPermissionIntent()
    } catch (_: Throwable) { null }
  }
  /**
   * These three are no-ops when the build has no updater. Errors from a present updater surface as
   * UiError.
   */
  override suspend fun checkUpdate() { guard { AppContainer.update?.check() } }
  override suspend fun downloadUpdate() { guard { AppContainer.update?.download() } }
  override suspend fun installUpdate() { guard { AppContainer.update?.install() } }

  /**
   * Theme reads fall back to null and writes swallow errors, so theme handling never throws to the
   * UI.
   */
  override fun initialTheme(): String? = try { AppContainer.initialTheme } catch (_: Throwable) { null }
  override suspend fun loadTheme(): String? = try { SecureStore.get("theme") } catch (_: Throwable) { null }
  override suspend fun saveTheme(value: String) { try { SecureStore.set("theme", value) } catch (_: Throwable) {} }

  /**
   * Snapshot of the URL at construction, whereas runningServerUrl reads AppContainer on every
   * access.
   */
  override val serverUrl = MutableStateFlow(AppContainer.serverUrl)
  override val runningServerUrl: String get() = AppContainer.serverUrl

  /**
   * With replay 0, toasts emitted while nothing collects are dropped. Up to 32 can sit in the
   * buffer for a slow collector.
   */
  internal val toastFlow = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 32)
  override val toasts: SharedFlow<String> = toastFlow

  override val startOnBoot = MutableStateFlow(try { AppContainer.startOnBoot() } catch (_: Throwable) { false })
  /**
   * The flow is updated at once, and persisting through SetStartOnBootAction happens later on the
   * backend scope.
   */
  override fun setStartOnBoot(on: Boolean) { startOnBoot.value = on; scope.launch { SetStartOnBootAction(on)(this) } }

  // --- Son des messages ---

  /** Persisté sous « msgSound ». */
  override val messageSound = MutableStateFlow(
    MessageSoundRule.enabledFrom(
      try { SecureStore.storage.getSync("msgSound") } catch (_: Throwable) { null }))
  override fun setMessageSound(on: Boolean) {
    // The flow and the sound player change synchronously; only the stored value is written
    // asynchronously.
    messageSound.value = on
    MessageSounds.setEnabled(on)
    // The stored "1"/"0" is written by the top-level setMessageSound, not this member; a failed write is ignored.
    scope.launch { com.syrodex.app.ui.data.setMessageSound(on) }
  }

  /**
   * Son ou notification pour un message entrant. Au premier plan, le son se joue
   * dans l'app ; sinon une notification est posée.
   */
  internal fun onNewMessage(n: ChatNotice.Notify) {
    // In the foreground no notification is ever posted; a sound plays only if claim grants it.
    val fg = AppVisibility.foreground.value
    // Counts as a call when either the engine reports one active or the UI call state is anything
    // other than Idle.
    val inCall = AppContainer.calls?.active == true || call.value !is UiCall.Idle
    // The second argument is true only when the app is in the foreground and the message belongs
    // to the open conversation. For example, a background message for the open conversation passes
    // false.
    val claimed = MessageSounds.claim(
      inCall, fg && n.convId != null && n.convId == openConv)
    if (fg) {
      if (claimed) MessageSounds.playInApp(app)
      return
    }
    // In the background a notification is always posted, with the claim result passed through.
    UiNotifier.message(app, n.title, n.body, n.convId, claimed)
  }

  /**
   * Runs after every property declared above it, so call, netState and messageSound are already
   * built. speakerOn, declared below, is not yet built and is not used here.
   */
  init {
    MessageSounds.setEnabled(messageSound.value)
    ensureCallPort()
    // Profil du store → ré-émettre le profil (les timers suivent store.changes).
    scope.launch { store.me.collect(ProfileRefreshCollector(this@ContainerBackend)) }
    // L'overlay d'appel suit l'état d'appel.
    scope.launch { call.collect(CallOverlayCollector) }
    // Messages ponctuels du moteur d'appels (port courant).
    scope.launch {
      // flatMapLatest stops relaying from the old port as soon as a new one is registered; no port
      // means no toasts.
      CallPorts.port
        .flatMapLatest { p -> if (p == null) emptyFlow() else flow { relayToasts(p) } }
        .collect(ToastCollector(this@ContainerBackend))
    }
    // Changement de moteur d'appels : l'overlay suit le nouveau.
    scope.launch {
      CallPorts.port
        .flatMapLatest { it?.engineRebound ?: emptyFlow() }
        .collect {
          // Only a CallEngineBinding carries an engine to hand to the overlay, so other port types
          // are skipped.
          val current = CallPorts.port.value as? CallEngineBinding ?: return@collect
          CallOverlay.onPortRebound(current.engine)
        }
    }
    // Avis du chat (toast, message entrant, alerte), ré-abonnés à chaque changement de [gen].
    scope.launch {
      // No relay while gen is 0, that is, before the first bump. Each new generation cancels the
      // old relay and starts relayNotices with the new value.
      gen.flatMapLatest { if (it == 0) emptyFlow() else flow { relayNotices(it) } }
        .collect(NoticeCollector(this@ContainerBackend))
    }
    scope.launch { store.changes.collect(RefreshTimersCollector(this@ContainerBackend)) }
    // Compte ouvert sur un autre appareil : une alerte au passage en Replaced.
    scope.launch { netState.collect(NetStateCollector(this@ContainerBackend)) }
    // Chat « visible » (premier plan, écran d'appel non affiché) : transmis au moteur de chat.
    scope.launch {
      // gen is an input, so each bump re-evaluates the pair. distinctUntilChanged then drops
      // results equal to the last one sent.
      combine(AppVisibility.foreground, call, CallOverlay.minimized, gen) { fg, ui, minimized, g ->
        chatVisibilityPair(fg, ui, minimized, g)
      }.distinctUntilChanged().collect(ForegroundCollector(scope))
    }
    // Retour au premier plan : notifications effacées, mise à jour et connexion vérifiées.
    scope.launch { AppVisibility.foreground.collect(ForegroundEventCollector(this@ContainerBackend, scope)) }
    // Passage en ligne : ré-émettre les flux dépendants.
    scope.launch {
      // prev starts at Offline, so the first Online state after launch bumps once. Online followed
      // by Online does not bump again.
      var prev: NetState = NetState.Offline
      netState.collect { s ->
        if (s is NetState.Online && prev !is NetState.Online) bump()
        prev = s
      }
    }
    // Premier plan ou appel affiché : transmis au VPN.
    scope.launch {
      // Visible means foreground, or a non-Idle call that is not minimized. In the background, a
      // full-screen call gives true and a minimized one gives false.
      combine(
        AppVisibility.foreground,
        call,
        CallOverlay.minimized,
        gen,
      ) { foreground, ui, minimized, _ -> foreground || (ui !is UiCall.Idle && !minimized) }
        .distinctUntilChanged()
        .collect { visible -> launch { AppContainer.vpn?.setForeground(visible) } }
    }
    // Retour au premier plan : re-câblage du port d'appels et du profil.
    scope.launch {
      // Each true emission, including one caused by a bump while in the foreground, re-binds the
      // call port and re-reads the profile in a child coroutine.
      combine(AppVisibility.foreground, gen, ::keepForeground)
        .collect { foreground -> if (foreground) launch { refreshCalls(); refreshMe() } }
    }
  }

  /** Suit la sortie audio réelle du moteur. */
  override val speakerOn: StateFlow<Boolean> =
    CallPorts.port.transformLatest { PortSpeakerFlatMap()(this, it) }
      .stateIn(scope, SharingStarted.Eagerly, false)

  /**
   * Exécute une mutation du container et propage les erreurs sous forme de
   * [UiError]. NE capture PAS [CancellationException].
   */
  private suspend fun <T> guard(block: suspend () -> T): T = try {
    // The imported CancellationException is the JVM type that kotlinx.coroutines aliases.
    // Rethrowing it first keeps cancellation working instead of turning it into a UiError.
    block()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    // Every other throwable goes through uiError, so callers only ever see UiError.
    throw uiError(e)
  }

  /**
   * Lance le travail sur le scope du backend, indépendant du cycle de vie de
   * l'appelant ; le résultat (ou l'[UiError]) remonte par attente.
   */
  private suspend fun <T> detached(block: suspend () -> T): T =
    scope.async { guard { block() } }.await()

  /** Met `me` à jour depuis le store. */
  internal fun refreshMe() { me.value = toMe(store.me.value) }

  // --- Compte ---

  override suspend fun boot(): InitResult = guard {
    val r = AppContainer.boot()
    // The UI gets the container's adapted result rather than the raw boot result.
    val shown = AppContainer.bootResultForUi(r)
    // Démarrage du vérificateur de mises à jour : un échec est ignoré.
    runCatching { AppContainer.update?.start() }
    refreshTimers()
    // Le container a pu lier le moteur d'appels pendant boot().
    ensureCallPort()
    // Bumped after the timer refresh and port binding, so the first generation's flows already see
    // them; gen is at least 1 from here on.
    bump()
    shown
  }

  override suspend fun createAccount(displayName: String, handle: String, onPhase: (String) -> Unit) = guard {
    onPhase("keys")
    // Identité déjà présente : on la réutilise au lieu de la régénérer.
    if (store.session() == null) {
      // Identity creation runs on the Default dispatcher, off the main thread, and only when no
      // session exists.
      withContext(Dispatchers.Default) {
        store.createIdentity(displayName, handle)
      }
    }
    // A first bump lets session-based state, such as me, show the new identity before the server
    // step. A second bump follows once the account exists.
    bump()
    onPhase("connecting")
    AppContainer.createAccount(displayName, handle)
    refreshTimers()
    bump()
  }

  override suspend fun importAccount(token: String, passphrase: String) {
    // Runs on the backend scope, so the import completes even if the calling screen is cancelled,
    // while errors still reach the caller as UiError.
    detached { importAccountAndRefresh(token, passphrase) }
  }

  override suspend fun exportAccount(passphrase: String): String =
    guard { store.exportIdentity(passphrase) }

  override suspend fun setProfile(displayName: String?, handle: String?) =
    guard { AppContainer.chat.setProfile(displayName, handle) }

  override suspend fun wipeHistory() = guard { AppContainer.chat.wipeHistory() }

  override suspend fun deleteAccount() = detached {
    // Coupe le VPN avant l'effacement ; un échec est ignoré.
    runCatching { AppContainer.vpn?.disconnect() }
    // Runs after the VPN disconnect attempt, whatever that attempt's result.
    AppContainer.deleteAccount()
    bump()
  }

  override suspend fun resetLocalData() = detached {
    AppContainer.resetLocalData()
    // Timers are re-read after the reset, falling back to the defaults if the store read throws.
    refreshTimers()
    bump()
  }

  // --- Réseau ---

  override fun resumeHere() {
    try {
      // Any failure is ignored, so this call never throws.
      AppContainer.net.resumeHere()
    } catch (_: Throwable) {
      // Échec ignoré.
    }
  }

  // --- Contacts / conversations ---

  override suspend fun lookup(handle: String): com.syrodex.app.contract.Profile? =
    guard { AppContainer.chat.lookup(handle) }

  /**
   * getOrThrow turns a failed Result into an exception, which guard then maps.
   */
  override suspend fun openDm(handle: String): Conversation = guard { AppContainer.chat.openDm(handle).getOrThrow() }
  override suspend fun openFound(profile: com.syrodex.app.contract.Profile): Conversation = guard { AppContainer.chat.openFound(profile).getOrThrow() }
  override suspend fun openDmWith(userId: String): Conversation = guard {
    // A null from ensureDm becomes an unknown_contact error.
    AppContainer.chat.ensureDm(userId) ?: throw UiError("unknown_contact", "Contact inconnu")
  }
  /**
   * A store failure reads as not a contact.
   */
  override fun isContact(userId: String): Boolean = try { store.isContact(userId) } catch (_: Throwable) { false }

  // --- Messages ---

  override suspend fun sendText(convId: String, text: String) = guard { AppContainer.chat.sendText(convId, text) }
  override suspend fun retryMessage(id: String) = guard { AppContainer.chat.retryMessage(id) }
  override suspend fun deleteForMe(convId: String, ids: List<String>) = guard { AppContainer.chat.deleteForMe(convId, ids) }
  override suspend fun deleteForEveryone(convId: String, ids: List<String>) = guard { AppContainer.chat.deleteForEveryone(convId, ids) }
  override suspend fun deleteConversation(convId: String, both: Boolean) = guard { AppContainer.chat.deleteConversation(convId, both) }
  override suspend fun setTimer(convId: String, timer: Timer) = guard { AppContainer.chat.setTimer(convId, timer) }
  /**
   * Failures are swallowed.
   */
  override fun markSeen(convId: String) { runCatching { AppContainer.chat.markSeen(convId) } }
  override fun openedConvo(convId: String?) {
    // onNewMessage reads this field from other threads, hence the volatile field. Passing null
    // also closes the chat's open conversation.
    openConv = convId
    ScreenPrivacy.setConversationOpen(convId != null)
    runCatching { if (convId != null) AppContainer.chat.openConvo(convId) else AppContainer.chat.closeConvo(null) }
  }

  // --- Groupes ---

  override suspend fun createGroup(kind: String, name: String, handles: List<String>): Group =
    guard { AppContainer.chat.createGroup(kind, name, handles).getOrThrow() }

  override suspend fun addMember(groupId: String, handle: String) = guard { AppContainer.chat.addMember(groupId, handle) }
  override suspend fun removeMember(groupId: String, userId: String) = guard { AppContainer.chat.removeMember(groupId, userId) }
  override suspend fun leaveGroup(groupId: String) = guard { AppContainer.chat.leaveGroup(groupId) }
  override suspend fun setRole(groupId: String, userId: String, role: String) = guard { AppContainer.chat.setRole(groupId, userId, role) }
  override suspend fun renameGroup(groupId: String, name: String) = guard { AppContainer.chat.renameGroup(groupId, name) }
  override suspend fun approveMember(groupId: String, userId: String) = guard {
    // A false result is reported as a gone error rather than as success.
    val ok = AppContainer.chat.approveMember(groupId, userId)
    if (!ok) throw UiError("gone", "Ce membre ne fait plus partie du groupe")
  }

  // --- Sécurité ---

  override suspend fun acceptKeyChange(userId: String) = guard { AppContainer.chat.acceptKeyChange(userId) }
  /**
   * A store failure reads as not attested.
   */
  override fun isAttested(groupId: String, userId: String): Boolean =
    try { store.isAttested(groupId, userId) } catch (_: Throwable) { false }

  /** AppContainer checks and cleans the URL; the flow shows the cleaned one it kept. */
  override suspend fun setServerUrl(url: String) = detached { SetServerUrlAction(url, this)() }

  override fun fullScreenCallsDenied(): Boolean = FullScreenCalls.denied(app)

  override fun fullScreenCallsSettingsIntent(): Intent = FullScreenCalls.settingsIntent(app)

  /**
   * uiError passes UiError through and keeps the code of each known core error. ChatError uses its
   * own message or the code's text, NetError always takes the text for its code, CryptoException
   * gets a default message, and anything else becomes the error code.
   */
  companion object {
    @Volatile private var instance: ContainerBackend? = null

    /** Singleton lié au contexte applicatif. */
    fun get(context: Context): ContainerBackend =
      instance ?: synchronized(this) {
        // Double-checked locking on the volatile field. Keeping applicationContext means no
        // Activity is ever retained by the singleton.
        instance ?: ContainerBackend(context.applicationContext).also { instance = it }
      }

    /** Conversion des erreurs noyau en [UiError]. */
    fun uiError(e: Throwable): UiError = when (e) {
      is UiError -> e
      is ChatError -> UiError(e.code, e.message ?: UiRules.errorText(e.code))
      is NetError -> UiError(e.code, UiRules.errorText(e.code, e.message))
      is CryptoException -> UiError(e.code, e.message ?: "Import impossible")
      else -> UiError("error", e.message ?: "Erreur")
    }
  }
}
