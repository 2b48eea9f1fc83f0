/*
 * Implements RtcBackend on org.webrtc by checking Android permissions, opening local microphone
 * and camera capture, sharing the screen through MediaProjection, and building relay-only peer
 * connections with per-frame encryption keyed by the caller's key. One lazily built EGL context
 * and one lazily built PeerConnectionFactory are shared by every capture and peer. openMedia
 * yields a WebRtcLocalMedia, which openCamera and createPeer then require. Each opening path
 * releases what it has already allocated when a later step throws, then rethrows.
 */
package com.syrodex.app.calls

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjection

import androidx.core.content.ContextCompat

import com.syrodex.app.crypto.Codec

import java.util.concurrent.atomic.AtomicBoolean

import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Backend WebRTC (org.webrtc) : médias locaux, partage d'écran et pairs en relais TURN
 * avec chiffrement de trames E2E.
 */
class WebRtcBackend(context: Context, private val log: (String) -> Unit = {},
        /** Exécuté juste avant la création du ScreenCapturer. */
        private val beforeScreenCapture: suspend () -> Unit = {}) : RtcBackend {

    // Only the application context is kept, so the backend never holds the caller's context.
    private val app = context.applicationContext
    /** Contexte EGL partagé (encodeurs, décodeurs, capture). */
    val egl: EglBase by lazy { EglBase.create() }

    // The first access initializes the library before the factory is built. Hardware echo
    // cancelling and noise suppression are requested only where the device reports them as built
    // in.
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
        val adm = JavaAudioDeviceModule.builder(app)
            .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
            .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
            .createAudioDeviceModule()
        val pcf = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        // The local reference to the audio module is released once the factory has been built with
        // it.
        adm.release()
        pcf
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED

    // The microphone is always required and the camera only for video; with video=false only
    // RECORD_AUDIO is checked.
    override fun mediaAllowed(video: Boolean) = granted(android.Manifest.permission.RECORD_AUDIO) &&
        (!video || granted(android.Manifest.permission.CAMERA))

    // Delegates with a camera-error handler that does nothing.
    override suspend fun openMedia(video: Boolean): LocalMedia = openMedia(video) {}

    override suspend fun openMedia(video: Boolean, onCameraError: (String) -> Unit): LocalMedia {
        // Permissions are checked before anything is allocated, so a refusal leaves nothing to
        // release.
        if (!granted(android.Manifest.permission.RECORD_AUDIO)) throw CallError("media", "micro non autorisé")
        if (video && !granted(android.Manifest.permission.CAMERA)) throw CallError("media", "caméra non autorisée")
        // Track ids derive from this stream id: "-a" for audio and "-v" for the first camera.
        val sid = "kz-" + Codec.uuid()
        val src = factory.createAudioSource(MediaConstraints())
        val track = factory.createAudioTrack("$sid-a", src)
        // Audio-only media carries null for every camera field.
        if (!video) return WebRtcLocalMedia(sid, src, track, null, null, null, null)
        return try {
            val cam = startCamera(factory, "$sid-v", onCameraError)
            WebRtcLocalMedia(sid, src, track, cam.capturer, cam.helper, cam.source, cam.track, cam.front)
        } catch (t: Throwable) {
            // On camera failure the audio track is disposed before its source. Each disposal is
            // wrapped so that its own error cannot replace the original exception, which is
            // rethrown.
            runCatching { track.dispose() }
            runCatching { src.dispose() }
            throw t
        }
    }

    /** Caméra frontale de préférence (sinon la première). [onCameraError] signale une erreur ou une
     *  déconnexion en cours de capture. */
    private fun startCamera(f: PeerConnectionFactory, trackId: String, onCameraError: (String) -> Unit): Camera {
        val report = onCameraError
        // These are nullable so that the catch block releases only what was created before the
        // failure.
        var capturer: CameraVideoCapturer? = null
        var helper: SurfaceTextureHelper? = null
        var source: VideoSource? = null
        var track: VideoTrack? = null
        return try {
            // Camera2 is used where supported; otherwise Camera1 capturing to a texture.
            val en = if (Camera2Enumerator.isSupported(app)) Camera2Enumerator(app) else Camera1Enumerator(true)
            val names = en.deviceNames
            // The front camera is preferred, then the first listed device; an empty list raises
            // "aucune caméra".
            val name = names.firstOrNull { en.isFrontFacing(it) } ?: names.firstOrNull()
                ?: throw CallError("media", "aucune caméra")
            val c1 = en.createCapturer(name, object : CameraVideoCapturer.CameraEventsHandler {
                // Only errors and disconnections reach the caller. A freeze is only logged, and
                // the other events are ignored.
                override fun onCameraError(errorDescription: String?) = report("erreur ${errorDescription ?: ""}")
                override fun onCameraDisconnected() = report("déconnectée")
                override fun onCameraFreezed(errorDescription: String?) { log("[calls] caméra figée") }
                override fun onCameraOpening(cameraName: String?) {}
                override fun onFirstFrameAvailable() {}
                override fun onCameraClosed() {}
            }) ?: throw CallError("media", "caméra indisponible")
            capturer = c1
            helper = SurfaceTextureHelper.create("kz-camera", egl.eglBaseContext)
            source = f.createVideoSource(false)
            // The capturer must be bound to the texture helper and the source's observer before
            // startCapture.
            c1.initialize(helper, app, source.capturerObserver)
            // 640x480 = 4:3.
            c1.startCapture(640, 480, 24)
            track = f.createVideoTrack(trackId, source)
            // The front flag comes from the device actually chosen, not from the preference.
            return Camera(c1, helper, source, track, en.isFrontFacing(name))
        } catch (t: Throwable) {
            // Ce qui était alloué avant l'échec est libéré ici.
            capturer?.runCatching { stopCapture() }
            capturer?.runCatching { dispose() }
            source?.runCatching { dispose() }
            helper?.runCatching { dispose() }
            throw t
        }
    }

    /** Ouvre une caméra et l'attache au média local existant. */
    override suspend fun openCamera(media: LocalMedia, onCameraError: (String) -> Unit): VideoFeed {
        // Only media opened by this backend is accepted.
        val m = media as? WebRtcLocalMedia ?: throw CallError("media", "média")
        if (!granted(android.Manifest.permission.CAMERA)) throw CallError("media", "caméra non autorisée")
        if (m.isStopped) throw CallError("media", "média arrêté")
        // The suffix makes this track id differ from the "-v" id used at openMedia and from
        // earlier cameras.
        val cam = startCamera(factory, "${m.streamId}-v-${Codec.uuid().take(8)}", onCameraError)
        // When attaching is refused, the media is treated as stopped and the new camera is
        // released so it is not left running.
        if (!m.attachCamera(cam.capturer, cam.helper, cam.source, cam.track, cam.front)) {
            cam.dispose()
            throw CallError("media", "média arrêté")
        }
        return m.camera ?: throw CallError("media", "caméra indisponible")
    }

    /** Partage d'écran (MediaProjection) via ScreenCapturerAndroid. [onEnded] est rappelé une seule fois
     *  par le Callback de la projection (AtomicBoolean). Retourne null si [token] n'est pas un Intent. */
    override suspend fun openScreen(token: Any, onEnded: () -> Unit): ScreenMedia? {
        // A token that is not an Intent returns null before any resource exists.
        val data = token as? Intent ?: return null
        // Runs and completes before the capturer is created, since it is suspended on here.
        beforeScreenCapture()
        val f = factory
        val ended = AtomicBoolean(false)
        // compareAndSet lets onEnded fire at most once, even if the projection stops repeatedly.
        val notify = { if (ended.compareAndSet(false, true)) onEnded() }
        val capturer: VideoCapturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            override fun onStop() = notify()
        })
        val helper = SurfaceTextureHelper.create("kz-screen", egl.eglBaseContext)
        // The source is flagged as a screencast.
        val source = f.createVideoSource(true)
        try {
            capturer.initialize(helper, app, source.capturerObserver)
            val dm = app.resources.displayMetrics
            // Plafond 1280 px sur le grand côté.
            val (w, h) = fit(dm.widthPixels, dm.heightPixels, 1280)
            capturer.startCapture(w, h, 15)
        } catch (t: Throwable) {
            // Échec au démarrage : marqué terminé (onEnded ne sera plus rappelé) puis libéré.
            ended.set(true)
            // The ended flag is set just before this, so a later projection stop cannot call
            // onEnded after a failed start.
            runCatching { capturer.dispose() }
            runCatching { source.dispose() }
            runCatching { helper.dispose() }
            throw t
        }
        // The track is created only after capture has started, and ownership of everything passes
        // to WebRtcScreen along with the shared ended flag.
        val track = f.createVideoTrack("kz-screen-${Codec.uuid()}", source)
        return WebRtcScreen(capturer, helper, source, track, ended)
    }

    /** Dimensions paires <= plafond, en conservant le format de l'écran. */
    private fun fit(w: Int, h: Int, max: Int): Pair<Int, Int> {
        // The floor of 1 avoids division by zero when both sides are 0.
        val longSide = maxOf(w, h, 1)
        // Clearing the low bit rounds down to even; 721x1279 fits within 1280 and becomes
        // 720x1278.
        if (longSide <= max) return (w and 1.inv()) to (h and 1.inv())
        // Both sides use the same scale, so the aspect ratio holds apart from truncation.
        val s = max.toDouble() / longSide
        return ((w * s).toInt() and 1.inv()) to ((h * s).toInt() and 1.inv())
    }

    /** Caméra + helper GPU + source + piste : un tout libéré ensemble. */
    private class Camera(val capturer: CameraVideoCapturer, val helper: SurfaceTextureHelper,
                         val source: VideoSource, val track: VideoTrack, val front: Boolean) {
        /**
         * Capture stops before the capturer is disposed, and the track before its source and
         * helper. Each call is wrapped so that one failure does not skip the rest.
         */
        fun dispose() {
            runCatching { capturer.stopCapture() }; runCatching { capturer.dispose() }
            runCatching { track.dispose() }; runCatching { source.dispose() }; runCatching { helper.dispose() }
        }
    }

    // Without the flag, no receive-only video is added.
    override fun createPeer(
        servers: List<IceServerSpec>, key: ByteArray,
        media: LocalMedia, listener: PeerListener,
    ): RtcPeer = createPeer(servers, key, media, listener, false)

    override fun createPeer(
        servers: List<IceServerSpec>, key: ByteArray, media: LocalMedia, listener: PeerListener,
        receiveVideo: Boolean,
    ): RtcPeer {
        // A foreign media type raises IllegalArgumentException here, not CallError.
        val lm = media as? WebRtcLocalMedia ?: throw IllegalArgumentException("media")
        val config = PeerConnection.RTCConfiguration(iceServersOf(servers)).apply {
            iceTransportsType = PeerConnection.IceTransportsType.RELAY    // IP du pair jamais exposée
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Lets an incoming offer roll back a pending local offer instead of failing.
            enableImplicitRollback = true
            // Certificat DTLS ECDSA.
            keyType = PeerConnection.KeyType.ECDSA
            // Collecte ICE continue.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // Frame encryption shares the factory and key, and its state changes are forwarded to the
        // listener.
        val e2e = FrameE2eV2(factory, key) { listener.onFrameCryption(it) }
        // The peer exists before the connection because its observer must be passed to
        // createPeerConnection.
        val peer = WebRtcPeer(factory, e2e, lm.streamId, listener, log)
        // Échec de création (exception ou null) : refusé.
        val pc = try {
            factory.createPeerConnection(config, peer.observer)
        } catch (_: Throwable) { null }
        // Without a connection, only the encryptor needs releasing; the peer was never attached.
        if (pc == null) { e2e.dispose(); throw CallError("failed", "PeerConnection") }
        // Attaching must precede adding tracks, which go through the attached connection.
        peer.attach(pc, config)
        try {
            peer.addLocal(lm.audioTrack)
            // A local camera track is added with the extra flag set, unlike audio.
            lm.videoTrack?.let { peer.addLocal(it, true) }
            if (receiveVideo && lm.videoTrack == null) peer.addReceiveOnlyVideo()  // sans caméra locale : réception vidéo seule
        } catch (t: Throwable) {
            // Échec d'ajout des pistes : la connexion est fermée.
            peer.close()
            throw t
        }
        return peer
    }

    // Always true for this backend.
    override val audioLevels: Boolean
        get() = true

}


/** Maps the core [IceServerSpec]s onto libwebrtc's builder, carrying the username and credential
 *  through to each server. */
fun iceServersOf(servers: List<IceServerSpec>): List<PeerConnection.IceServer> =
    servers.map { spec ->
        PeerConnection.IceServer.builder(spec.urls)
            .setUsername(spec.username)
            .setPassword(spec.credential)
            .createIceServer()
    }
