package com.syrodex.app.calls

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import com.syrodex.app.contract.CallBridge
import com.syrodex.app.contract.CallDeps
import com.syrodex.app.contract.CallSpeaking
import com.syrodex.app.contract.CallState
import com.syrodex.app.contract.CallView
import com.syrodex.app.contract.OngoingGroupCall
import com.syrodex.app.contract.SignalCtx

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Façade des appels : relie CallCore au média WebRTC, aux notifications, à l'audio et aux rendus vidéo.
 */
class CallEngine(context: Context, private val deps: CallDeps, backend: RtcBackend? = null) : CallBridge {
    @Volatile private var closing = false
    private val app: Context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * The daemon flag keeps this thread from holding the process open.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "syrodex-calls").apply { isDaemon = true } }
    private val dispatcher = executor.asCoroutineDispatcher()
    /**
     * Every launch runs one at a time on the single "syrodex-calls" thread. SupervisorJob keeps
     * one failed child from cancelling the others, and the handler logs only the exception class
     * name.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, t ->
        Log.w(TAG, "erreur interne : " + t.javaClass.simpleName)
    })

    private val notifier = CallNotifier(app)
    private val audio = CallAudio(app)
    private val proximity = ProximityLock(app)
    /** Média WebRTC (par défaut) : journal local et activation de la projection d'écran par le service d'appel. */
    private val backend: RtcBackend = backend ?: WebRtcBackend(app, ::log) { CallService.enableProjection(app) }

    @Volatile var systemToasts = true

    // Médias publiés par CallCore.
    private var peers: Map<String, RtcPeer> = emptyMap()
    private var local: LocalMedia? = null; private var screen: ScreenMedia? = null

    // Rendus reliés aux médias (vidéo d'appel).
    private var localRenderer: SurfaceViewRenderer? = null
    private val remoteRenderers = HashMap<String, SurfaceViewRenderer>()    // clé = pair id
    private var localFeed: Any? = null
    private val remoteFeeds = HashMap<String, WebRtcPeer>()
    /**
     * This remembers the last scaling mode applied to each renderer, so setScalingType is posted
     * only when the mode changes.
     */
    private val remoteScaling = WeakHashMap<SurfaceViewRenderer, RendererCommon.ScalingType>()
    /**
     * This map is synchronized because initRenderer reads and writes it on the main thread while
     * clearRenderer reads it from the calls thread. Weak keys let discarded renderers be
     * collected.
     */
    private val initialized = Collections.synchronizedMap(WeakHashMap<SurfaceViewRenderer, Boolean>())

    /** Valeur rendue par la tonalité de fin, transmise à l'arrêt de l'audio. */
    private var endToneMs = 0L

    /** Hooks appelés par CallCore. */
    private val hooks = object : CallHooks {
        override fun toast(text: String) {
            // Toasts are posted to the main thread. Setting systemToasts to false drops them
            // without queuing.
            if (systemToasts) main.post { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
        }
        override fun ring(title: String, body: String, caller: String, video: Boolean) {
            // The ring is shown only when IncomingRing.allowed accepts the current state and view.
            if (IncomingRing.allowed(core.state.value, core.view.value)) notifier.ring(title, body, caller, video)
        }
        override fun stopRing() = notifier.stopRing()
        override fun ringback(on: Boolean) = notifier.ringback(on)
        override fun endTone() { endToneMs = notifier.callEnd() }
        override fun mediaOpening(video: Boolean) { notifier.stopEnd(); audio.start(video); CallService.start(app, video) }
        override fun cameraOpening() { CallService.enableCamera(app); audio.cameraOn() }
        override fun mediaClosed() {
            proximity.set(false)
            // The end tone length goes to audio.stop once and is then reset, so a later close
            // without a tone waits for nothing.
            audio.stop(endToneMs); endToneMs = 0L
            // While closeApp is running, its finally block stops the service itself, so it is not
            // stopped here as well.
            if (!closing) CallService.stop(app)
        }
        override fun published(peers: Map<String, RtcPeer>, local: LocalMedia?, screen: ScreenMedia?) {
            this@CallEngine.peers = peers; this@CallEngine.local = local; this@CallEngine.screen = screen
            onMediaPublished()
        }
        override fun log(msg: String) = this@CallEngine.log(msg)
    }

    /**
     * The hook bodies read core, so they rely on it being assigned before any hook runs.
     */
    private val core: CallCore = CallCore(deps, this.backend, scope, hooks, clock = { SystemClock.elapsedRealtime() })

    init {
        CallNotifier.ensureChannels(app)    // canaux de notification d'appel
        // This is set before the watchers are registered. getInstance returns the most recently
        // created engine.
        instance = this
        watchNetwork()
        watchForeground()
    }

    /** Retour du réseau : signalé à CallCore (CallCore.networkBack). */
    private fun watchNetwork() = try {
        app.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                // This is called on the connectivity callback thread, not through scope.
                override fun onAvailable(network: Network) { core.networkBack() }
            })
    } catch (t: Throwable) { log("[calls] réseau " + t.javaClass.simpleName); Unit }

    /**
     * Détecte le retour de l'app au premier plan en comptant les activités démarrées, et le signale à
     * CallCore (CallCore.appForeground).
     */
    private fun watchForeground() {
        val application = app as? Application ?: return
        // This is only touched on the main thread by the activity callbacks. Only the change from
        // 0 to 1 counts as a return to the foreground.
        var started = 0     // sur le thread principal : callbacks d'activité
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { if (++started == 1) core.appForeground() }
            // The guard keeps the count at zero or above when a stop arrives for an activity
            // started before registration.
            override fun onActivityStopped(activity: Activity) { if (started > 0) started-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    // Projection de CallCore : flux d'état + actions.
    val state: StateFlow<CallState> get() = core.state
    val view: StateFlow<CallView?> get() = core.view
    val toasts: SharedFlow<String> get() = core.toasts
    val speaking: StateFlow<CallSpeaking> get() = core.speaking
    val speakerOn: StateFlow<Boolean> get() = audio.speakerOn
    val headset: StateFlow<Boolean> get() = audio.headset
    val screenOn: StateFlow<Boolean> get() = proximity.screenOn
    fun holdProximity(on: Boolean) = proximity.set(on)
    val active: Boolean get() = core.active

    /** Appels de groupe en cours connus. */
    val ongoingGroupCalls: StateFlow<Map<String, OngoingGroupCall>> get() = core.ongoingGroupCalls

    /** Autre appel de groupe en cours, ou null. */
    val otherGroupCall: StateFlow<OngoingGroupCall?> get() = core.otherGroupCall

    fun joinGroupCall(groupId: String) = core.joinGroupCall(groupId)
    fun groupsChanged() = core.groupsChanged()

    /** Rejoint l'appel de groupe signalé par otherGroupCall. */
    fun joinOtherGroupCall() = core.joinOtherGroupCall()

    fun startCall(peerId: String, video: Boolean) = core.startCall(peerId, video)
    fun startGroupCall(groupId: String, video: Boolean) = core.startGroupCall(groupId, video)
    fun accept() = core.accept()
    fun decline() = core.decline()
    fun hangUp() = core.hangUp()
    fun toggleMute() = core.toggleMute()
    fun toggleCamera() = core.toggleCamera()
    fun switchCamera() = core.switchCamera()
    /**
     * Speaker changes go through scope, so they run in order with other work on the calls thread.
     */
    fun setSpeaker(on: Boolean) { scope.launch { audio.setSpeaker(on) } }

    /** Contrat de partage d'écran : l'intent MediaProjection, et le flux au retour du consentement. */
    fun screenCaptureIntent(): Intent =
        app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
    fun startScreenShare(projectionResult: Intent) = core.startScreenShare(projectionResult)
    fun stopScreenShare() = core.stopScreenShare()

    /** Contexte EGL du module média, partagé par les rendus. */
    fun eglContext(): EglBase.Context = (backend as WebRtcBackend).egl.eglBaseContext

    // Rattachement des rendus vidéo.
    fun attachLocalRenderer(r: SurfaceViewRenderer) {
        initRenderer(r)
        scope.launch {
            // Reattaching the same renderer keeps its current feed. A different one first detaches
            // the old renderer from the local video.
            if (localRenderer != r) { detachLocal(); localRenderer = r }
            onMediaPublished()
        }
    }

    fun attachRemoteRenderer(peerId: String, r: SurfaceViewRenderer) {
        initRenderer(r)
        scope.launch {
            if (remoteRenderers[peerId] != r) {
                // The old peer stops feeding this renderer. Dropping the entry makes
                // onMediaPublished see a changed feed and bind the new renderer.
                remoteFeeds.remove(peerId)?.let { holder -> holder.setRemoteSink(null) }
                unbindRemote(r)
                remoteRenderers[peerId] = r
            }
            onMediaPublished()
        }
    }

    /** Drops every peer entry that feeds [r] and stops that peer's feed into it. */
    private fun unbindRemote(r: SurfaceViewRenderer) {
        remoteRenderers.entries.filter { it.value === r }.map { it.key }.forEach { id ->
            remoteRenderers.remove(id)
            remoteFeeds.remove(id)?.let { holder -> holder.setRemoteSink(null) }
        }
    }

    /** Détache un rendu de son flux local ou distant, puis le libère sur le thread principal. */
    fun detachRenderer(r: SurfaceViewRenderer) {
        scope.launch {
            if (localRenderer === r) { detachLocal(); localRenderer = null }
            unbindRemote(r)
            // Libération seulement si le rendu a été initialisé.
            main.post { if (initialized.remove(r) != null) try { r.release() } catch (_: Throwable) {} }
        }
    }

    // Point d'entrée des signaux.
    override fun onSignal(from: String, payload: JSONObject, ctx: SignalCtx) = core.onSignal(from, payload, ctx)

    /** Signal rattaché à une session donnée. */
    fun onSignal(from: String, payload: JSONObject, ctx: SignalCtx, session: Int) =
        core.onSignal(from, payload, ctx, session)

    /** Session courante. */
    val session: Int get() = core.session

    /** Termine la session courante (CallCore.endSession). */
    suspend fun endSession(): Int = core.endSession()

    override fun sendSignal(to: String, payload: JSONObject) {
        // Cancellation is rethrown so the coroutine still ends when the scope is cancelled. Send
        // failures are only logged.
        scope.launch { try { deps.sendDm(to, payload) } catch (t: CancellationException) { throw t }
                        catch (t: Throwable) { log("[calls] signal " + t.message) } }
    }

    fun shutdown() = core.shutdown()

    /**
     * Fermeture de l'application : quitte l'appel via CallCore.quit, puis arrête le service d'appel et
     * appelle done sur le thread principal.
     */
    fun closeApp(done: () -> Unit) {
        closing = true
        scope.launch {
            // The finally block runs after success, failure or cancellation. It always clears
            // closing, stops the service and calls done on the main thread.
            try { core.quit() } catch (t: CancellationException) { throw t } catch (t: Throwable) { log("[calls] fermeture " + t.javaClass.simpleName) } finally {
                closing = false
                main.post { CallService.stop(app); done() }
            }
        }
    }

    /** Journal local (logcat). */
    internal fun log(msg: String) { Log.w(TAG, msg) }

    /**
     * Initialise un rendu une seule fois, sur le thread principal : immédiatement si on y est déjà,
     * sinon par la file du principal.
     */
    private fun initRenderer(r: SurfaceViewRenderer) {
        val init = {
            if (!initialized.containsKey(r)) try {
                r.init(eglContext(), null)
                r.setEnableHardwareScaler(true)
                r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // The renderer is marked only after a successful init. After a failure it stays
                // unmarked, so the next attach retries it.
                initialized[r] = true
            } catch (t: Throwable) { log("[calls] rendu " + t.message) }
        }
        // Called from the main thread, init runs before attach continues. Otherwise it is queued
        // on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) init() else main.post { init() }
    }

    private fun detachLocal() {
        val r = localRenderer ?: return
        when (val f = localFeed) {
            is WebRtcScreen -> f.removeSink(r)
            is WebRtcLocalMedia -> { f.removeSink(r); f.onFacing = null }
        }
        localFeed = null
    }

    /** Efface l'image d'un rendu déjà initialisé. */
    private fun clearRenderer(r: SurfaceViewRenderer) {
        // clearImage is skipped for a renderer that is not initialized, for example after a failed
        // init.
        if (!initialized.containsKey(r)) return
        try { r.clearImage() } catch (_: Throwable) {}
    }

    /**
     * Relie médias et rendus : la vidéo locale est l'écran pendant un partage, sinon la caméra ; le miroir
     * suit l'objectif. Chaque pair distant reçoit son rendu, affiché en entier s'il partage son écran.
     */
    private fun onMediaPublished() {
        // Local : l'écran partagé, sinon la caméra si elle a une piste vidéo.
        localRenderer?.let { r ->
            val feed: Any? = screen as? WebRtcScreen
                ?: (local as? WebRtcLocalMedia)?.takeIf { it.videoTrack != null }
            // Feeds are compared by identity, so an unchanged feed is not detached and re-added.
            if (feed !== localFeed) {
                detachLocal()
                clearRenderer(r)
                when (feed) {
                    is WebRtcScreen -> feed.addSink(r)
                    is WebRtcLocalMedia -> {
                        feed.addSink(r)
                        // Le miroir suit les changements d'objectif.
                        feed.onFacing = { front -> main.post { try { r.setMirror(front) } catch (_: Throwable) {} } }
                    }
                }
                localFeed = feed
                // Only the camera can be mirrored. A shared screen and an empty feed are never
                // mirrored.
                val mirror = feed is WebRtcLocalMedia && feed.front
                main.post { try { r.setMirror(mirror) } catch (_: Throwable) {} }
            }
        }
        // Distants : chaque pair reçoit le rendu qui lui est attaché ; un pair disparu perd le sien.
        remoteRenderers.entries.toList().forEach { (peerId, r) ->
            val feed = peers[peerId] as? WebRtcPeer
            val current = remoteFeeds[peerId]
            if (feed !== current) {
                // A renderer is fed by at most one peer, because the previous holder loses it
                // before a new one is assigned.
                current?.setRemoteSink(null)
                if (feed != null) {
                    feed.setRemoteSink(r)
                    remoteFeeds[peerId] = feed
                } else {
                    remoteFeeds.remove(peerId)
                }
            }
        }
        // Présentation : un pair qui partage son écran est affiché en entier, les autres sont rognés.
        val sharingPeers = core.view.value?.participants?.filter { it.sharing }?.map { it.id }?.toSet() ?: emptySet()
        remoteRenderers.forEach { (peerId, r) ->
            val mode = if (peerId in sharingPeers) RendererCommon.ScalingType.SCALE_ASPECT_FIT
                       else RendererCommon.ScalingType.SCALE_ASPECT_FILL
            val previous = remoteScaling[r]
            if (previous != mode) {
                remoteScaling[r] = mode
                // Purge avant un changement de mode, pas au premier réglage.
                if (previous != null) clearRenderer(r)
                main.post { try { r.setScalingType(mode) } catch (_: Throwable) {} }
            }
        }
    }

    companion object {
        private const val TAG = "SyrodexCalls"
        /** Dernière instance créée. */
        @Volatile private var instance: CallEngine? = null
        fun getInstance(): CallEngine? = instance
    }
}
