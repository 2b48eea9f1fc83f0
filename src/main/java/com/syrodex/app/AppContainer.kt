package com.syrodex.app

import android.content.Context
import com.syrodex.app.calls.CallBusy
import com.syrodex.app.calls.CallEngine
import com.syrodex.app.contract.CallBridge
import com.syrodex.app.contract.CallDeps
import com.syrodex.app.contract.InitResult
import com.syrodex.app.contract.SignalCtx
import com.syrodex.app.contract.TurnCreds
import com.syrodex.app.core.AppStore
import com.syrodex.app.core.BootNotice
import com.syrodex.app.core.ChatEngine
import com.syrodex.app.core.DefaultCryptoFacade
import com.syrodex.app.core.SyrodexNet
import com.syrodex.app.core.SyrodexServer
import com.syrodex.app.core.Logic
import com.syrodex.app.core.SecureStore
import com.syrodex.app.core.SessionSwitch
import com.syrodex.app.profile.ProfilePhotos
import com.syrodex.app.update.UpdateChecker
import com.syrodex.app.vpn.GoBackendDriver
import com.syrodex.app.vpn.TunnelDriver
import com.syrodex.app.vpn.VpnController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object AppContainer {
    const val DEFAULT_SERVER = "https://messenger.example"

    lateinit var appContext: Context
        private set

    lateinit var store: AppStore

    lateinit var net: SyrodexNet

    /** Тема, прочитанная синхронно в [init] (см. [Logic.normalizeTheme]). */
    @Volatile
    var initialTheme: String = "system"
    private set

    lateinit var chat: ChatEngine

    /** Звонки. «Мягко»: если движок не поднялся, это НЕ роняет приложение —
     *  чаты работают, звонки просто неактивны. */
    var calls: CallEngine? = null
        private set

    /** VPN-контроллер; `null`, если его не удалось создать. */
    var vpn: VpnController? = null
    /** Tunnel of the VPN built by [init], handed in before it; `null` means WireGuard's [GoBackendDriver]. */
    var tunnel: TunnelDriver? = null
    /** Проверка обновлений; `null`, если её не удалось создать. */
    var update: UpdateChecker? = null

    /** Платформенная часть сессии (сервис, наблюдение за сетью, создание [SyrodexNet]). */
    private var platform: SessionPlatform = AndroidSessionPlatform

    /** Зависимости звонков: каждый вызов делегируется в [ChatEngine.callDeps] текущего [chat]. */
    val callDeps: CallDeps = object : CallDeps {
        // Resolves the current chat on every call, so this single object, handed once to
        // CallEngine, keeps reaching the new ChatEngine after recreateEngines replaces it. The
        // alert callback also looks up chat at the moment it fires.
        private fun d() = chat.callDeps { t, b -> chat.alert(t, b) }

        override fun myId() = d().myId()
        override fun displayName(id: String) = d().displayName(id)
        override fun handleOf(id: String) = d().handleOf(id)
        override suspend fun turnCreds(): TurnCreds = d().turnCreds()
        override fun myName() = d().myName()
        override fun isContact(id: String) = d().isContact(id)
        override fun notify(title: String, body: String) = d().notify(title, body)
        override fun online() = d().online()
        override fun groupName(groupId: String) = d().groupName(groupId)
        override fun isMember(groupId: String) = d().isMember(groupId)
        override fun isAttested(groupId: String, id: String) = d().isAttested(groupId, id)
        override suspend fun sendGm(groupId: String, payload: org.json.JSONObject) =
            d().sendGm(groupId, payload)
        override suspend fun sendDm(to: String, payload: org.json.JSONObject) =
            d().sendDm(to, payload)
        override fun missed(kind: String, id: String) = d().missed(kind, id)
        override fun missedQuiet(kind: String, id: String) = d().missedQuiet(kind, id)
        override fun isListed(groupId: String, id: String) = d().isListed(groupId, id)
    }

    /** [init] (или [initForTest]) уже выполнен. */
    @Volatile
    var isInitialized: Boolean = false
        private set

    /** Сессия запущена (сеть, чаты, сервис). */
    @Volatile
    var isSessionStarted = false
        private set

    /** Текущие звонки сессии; [chat] получает их через [bridge]. */
    private var sessionCalls: SessionCalls? = null

    /** Сериализует boot, создание/импорт/удаление аккаунта, сброс данных и смену сервера. */
    private val bootMutex = Mutex()

    /** Server URL, при котором движок был создан. */
    @Volatile
    var serverUrl: String = DEFAULT_SERVER
    private set

    /** Запоминает результат [boot] для UI (см. [BootNotice]). */
    private val bootNotice = BootNotice()

    /**
     * Any storage failure counts as having no identity.
     */
    fun hasIdentity(): Boolean = try {
        SecureStore.storage.has("identity")
    } catch (e: Exception) {
        false
    }

    /**
     * Точка входа bootstrap'а: читает тему и URL сервера, создаёт [AppStore],
     * [SyrodexNet], [ChatEngine], движок звонков, VPN и проверку обновлений.
     * Повторный вызов — no-op.
     */
    @Synchronized
    fun init(context: Context) {
        if (isInitialized) return
        appContext = context.applicationContext
        // SecureStore — перед всем, что читает настройки (тема, URL сервера).
        val storage = SecureStore.install(appContext)
        initialTheme = Logic.normalizeTheme(storage.getSync("theme"))
        val storedServer = storage.getSync("serverUrl")
        serverUrl = SyrodexServer.resolve(Logic.normalizeServerUrl(storedServer))
        // Забытый сохранённый URL удаляем в фоне.
        if (SyrodexServer.isForgotten(storedServer)) {
            // Removal runs in the background. serverUrl has already been resolved from the stored
            // value for this run.
            bgScope.launch { runCatching { storage.del("serverUrl") } }
        }
        store = AppStore(appContext)
        net = newNet()
        chat = ChatEngine(store, net, DefaultCryptoFacade, bridge(sessionCalls))
        // Keeps an engine already supplied through attachCalls. If construction throws, null is
        // attached, so chat gets no bridge and calls stays null.
        if (calls == null) {
            val engine = try {
                CallEngine(appContext, callDeps)
            } catch (e: Throwable) {
                null
            }
            attachCalls(engine)
        }
        // Аудитория звонков зависит от состава групп.
        bgScope.launch {
            store.changes.collect { if (it.what == "groups") calls?.groupsChanged() }
        }
        // VPN читает текущий URL сервера при каждом подключении; сбой создания не роняет bootstrap.
        vpn = try {
            VpnController(appContext, tunnel ?: GoBackendDriver(appContext)) {
                // Re-read on every connect, so a URL saved by setServerUrl takes effect without
                // rebuilding the VPN controller.
                SyrodexServer.resolve(Logic.normalizeServerUrl(SecureStore.get("serverUrl")))
            }
        } catch (e: Throwable) {
            null
        }
        // vpn is read when the callback fires. If the VPN controller failed to build, the callback
        // does nothing.
        update = try { UpdateChecker(appContext) { vpn?.shutdown() } }
        catch (e: Throwable) { null }
        isInitialized = true
    }

    /** Привязать [engine] (или `null` — «не поднялся») и передать его звонки в [chat]. */
    fun attachCalls(engine: CallEngine?) {
        calls = engine
        attachSessionCalls(engine?.let(::sessionCallsOf))
    }

    /** Идёт ли сейчас звонок; при любой ошибке — `false`. */
    fun callInProgress(): Boolean = try {
        val c = calls
        // Read once, so a concurrent attachCalls cannot swap the engine between the null check and
        // its use.
        c != null && CallBusy.of(c.state.value, c.active)
    } catch (_: Throwable) {
        false
    }

    private fun attachSessionCalls(calls: SessionCalls?) {
        sessionCalls = calls
        // До создания [chat] передавать некуда; [recreateEngines] возьмёт [sessionCalls] сам.
        if (::chat.isInitialized) chat.calls = bridge(calls)
    }

    private fun sessionCallsOf(e: CallEngine): SessionCalls = object : SessionCalls {
        override val session: Int
            get() = e.session

        override fun onSignal(from: String, payload: JSONObject, ctx: SignalCtx, session: Int) =
            e.onSignal(from, payload, ctx, session)

        override fun sendSignal(to: String, payload: JSONObject) = e.sendSignal(to, payload)

        override suspend fun endSession() = e.endSession()
    }

    internal fun initForTest(store: AppStore, platform: SessionPlatform, serverUrl: String, calls: SessionCalls?) {
        this.platform = platform
        this.store = store
        this.serverUrl = serverUrl
        // The supplied SessionCalls are attached directly, without a CallEngine behind calls.
        this.calls = null
        isSessionStarted = false
        net = newNet()
        chat = ChatEngine(store, net, DefaultCryptoFacade, null)
        attachSessionCalls(calls)
        isInitialized = true
    }

    /** Мост для [chat]: сигналы уходят в [engine] с номером сессии, взятым при создании моста. */
    private fun bridge(engine: SessionCalls?): CallBridge? {
        if (engine == null) return null
        // The session number is read once, here. Every onSignal through this bridge carries that
        // captured value, not whatever engine.session holds when the signal arrives, so signals
        // from a chat built for an earlier session keep the earlier number.
        val session = engine.session
        return object : CallBridge {
            override fun onSignal(from: String, payload: JSONObject, ctx: SignalCtx) =
                engine.onSignal(from, payload, ctx, session)

            override fun sendSignal(to: String, payload: JSONObject) = engine.sendSignal(to, payload)
        }
    }

    /**
     * Полная инициализация для существующего аккаунта, под [bootMutex].
     * Если сессия уже запущена — сразу [InitResult.Ready]. Сессия не стартует без identity.
     */
    suspend fun boot(): InitResult = bootMutex.withLock {
        // A started session returns Ready without calling store.init again.
        if (isSessionStarted) return@withLock InitResult.Ready
        val r = store.init()
        bootNotice.onInit(r)
        // Every result other than NoIdentity starts the session.
        if (r != InitResult.NoIdentity) startSessionLocked()
        r
    }

    /** Проекция результата bootstrap'а для UI — правило в [BootNotice]. */
    fun bootResultForUi(r: InitResult): InitResult =
        bootNotice.forUi(isSessionStarted, r)

    /** Запустить сессию: чаты, сеть, сервис и наблюдение за сетью. Зовётся под [bootMutex]. */
    internal fun startSessionLocked() {
        // Makes a repeated start a no-op, so createAccount may call this after boot has already
        // started the session.
        if (isSessionStarted) return
        chat.start()
        net.start()
        // Set only after chat and net start without throwing. If either throws, the flag stays
        // false and a later boot tries again.
        isSessionStarted = true
        platform.startService()
        platform.startNetWatch { net }
    }

    /** Создать identity (если сессии ещё нет) и запустить сессию под [bootMutex];
     *  профиль отправляется уже вне мьютекса. */
    suspend fun createAccount(displayName: String, handle: String) {
        bootMutex.withLock {
            if (store.session() == null) store.createIdentity(displayName, handle)
            startSessionLocked()
        }
        // Runs after the lock is released, so sending the profile does not hold bootMutex.
        chat.setProfile(displayName, handle)
    }

    /** Импорт аккаунта из backup-токена: токен открывается до смены сессии,
     *  затем сессия пересобирается на установленном бандле. */
    suspend fun importAccount(token: String, passphrase: String) {
            // Opened before switchSession, so a bad token or passphrase throws here and the
            // running session is never stopped.
            val downloaded = store.openToken(token, passphrase)
        switchSession {
            stopSessionLocked()
            store.installBundle(downloaded)
            bootNotice.clear()
            recreateEngines()
            startSessionLocked()
        }
    }

    /** Удаление аккаунта: остановить сессию, стереть локальные данные и фото профилей,
     *  пересобрать движки. Сессия после этого не запускается. */
    suspend fun deleteAccount() {
        switchSession<Unit> {
            stopSessionLocked()
            store.deleteAccountLocally()
            ProfilePhotos.wipeAll()
            bootNotice.clear()
            recreateEngines()
        }
    }

    /** Сброс локальных данных; сессия перезапускается, если identity осталась. */
    suspend fun resetLocalData() {
        switchSession<Unit> {
            stopSessionLocked()
            store.resetLocalData()
            ProfilePhotos.wipeAll()
            bootNotice.clear()
            recreateEngines()
            if (store.session() != null) startSessionLocked()
        }
    }

    /**
     * Изменить URL сервера: проверить его, сохранить, остановить сессию, пересобрать движки
     * и снова запустить сессию, если она была запущена.
     *
     * Возвращает `false`, если URL не принят.
     */
    suspend fun setServerUrl(url: String): Boolean {
        val clean = SyrodexServer.acceptUserUrl(url) ?: return false
        switchSession {
            // Saved before the session stops, so the VPN lambda and any later init pick up the new
            // URL.
            SecureStore.set("serverUrl", clean)
            serverUrl = clean
            // Read before stopSessionLocked, which always resets isSessionStarted to false.
            val wasSession = isSessionStarted
            stopSessionLocked()
            recreateEngines()
            if (wasSession && store.session() != null) startSessionLocked()
        }
        return true
    }

    /**
     * Shares bootMutex with boot, so switches and boot never interleave.
     */
    private suspend fun <T> switchSession(block: suspend () -> T): T =
        SessionSwitch.run(bootMutex, block)

    /** Остановить сессию; зовётся под [bootMutex]. Ошибка завершения звонков не мешает остановке. */
    internal suspend fun stopSessionLocked() {
        // Cancellation is rethrown so the calling coroutine still stops. Any other failure from
        // ending calls is swallowed, so the net watch, chat, net and service are still shut down.
        try { sessionCalls?.endSession() } catch (e: CancellationException) { throw e }
        catch (e: Throwable) {}
        platform.stopNetWatch()
        // Guards keep stop from throwing when chat or net were never assigned.
        if (::chat.isInitialized) chat.shutdown()
        if (::net.isInitialized) net.close()
        isSessionStarted = false
        platform.stopService()
    }

    /**
     * The session is read from store on every request, so a net built before createIdentity still
     * sees the new identity.
     */
    private fun newNet(): SyrodexNet = platform.newNet(serverUrl) { store.session() }

    /** Пересобрать [net] и [chat] под текущие [store]/[serverUrl]. */
    internal fun recreateEngines() {
        net = newNet()
        chat = ChatEngine(store, net, DefaultCryptoFacade, bridge(sessionCalls))
    }

    /**
     * SupervisorJob keeps one failing child, such as a flush, from cancelling the groups collector
     * or other jobs.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Фоновое сохранение ([AppStore.flush]); ошибки игнорируются. До [init] — no-op. */
    fun flushSoon() {
        if (!isInitialized) return
        bgScope.launch { runCatching { store.flush() } }
    }

    /** Автозапуск при загрузке устройства хранится в [SecureStore] как "1"/"0". */
    suspend fun setStartOnBoot(enabled: Boolean) {
        SecureStore.set("bootStart", if (enabled) "1" else "0")
    }

    fun startOnBoot(): Boolean = try {
        // Anything other than "1", including a missing value, means off.
        SecureStore.storage.getSync("bootStart") == "1"
    } catch (e: Exception) {
        false
    }
}
