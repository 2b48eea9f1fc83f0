package com.syrodex.app.calls

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Android implementation of [LocalMedia]: our microphone + camera capture. The camera objects may be
 * passed in up front or adopted later via [attachCamera]. Owns EVERY capture object; [stop] disposes
 * them exactly once, idempotently.
 *
 * Thread-safety. [stop], [attachCamera], [stopCamera], [addSink] and [removeSink] mutate state under
 * [lock]. Lock order everywhere: `lock` then `sinks` (never nested reverse).
 */
class WebRtcLocalMedia(
    val streamId: String,
    private val audioSource: AudioSource,
    val audioTrack: AudioTrack,
    capturer: CameraVideoCapturer?,
    helper: SurfaceTextureHelper?,
    videoSource: VideoSource?,
    videoTrack: VideoTrack?,
    front: Boolean = true,
) : LocalMedia {

    /**
     * Set once, under lock, by stop; every mutator checks it under lock, so nothing is adopted
     * after teardown.
     */
    private val stopped = AtomicBoolean(false)
    private val lock = Any()

    @Volatile private var capturer: CameraVideoCapturer? = capturer
    @Volatile private var helper: SurfaceTextureHelper? = helper
    @Volatile private var videoSource: VideoSource? = videoSource
    @Volatile var videoTrack: VideoTrack? = videoTrack
        private set

    /** Self-view wrapper, re-created in [attachCamera] around the actual created track. */
    @Volatile private var feed: VideoFeed? = videoTrack?.let { WebRtcVideo(it) }

    /** True = front camera (for mirror), false = back; updated after a flip so the self-view mirrors. */
    @Volatile var front: Boolean = front
        private set

    /** Notified with the resulting facing after a camera flip. @Volatile: read on the WebRTC
     *  camera-switch callback thread, cleared on stop. */
    @Volatile var onFacing: ((front: Boolean) -> Unit)? = null

    /** Renderers attached before the camera binds, replayed into each fresh track. */
    private val sinks: MutableSet<VideoSink> = Collections.synchronizedSet(LinkedHashSet())

    override val camera: VideoFeed? get() = feed

    val isStopped: Boolean get() = stopped.get()

    override fun setAudioEnabled(enabled: Boolean) {
        synchronized(lock) { if (!stopped.get()) audioTrack.setEnabled(enabled) }
    }

    override fun setCameraEnabled(enabled: Boolean) {
        synchronized(lock) { if (!stopped.get()) videoTrack?.setEnabled(enabled) }
    }

    override fun switchCamera() {
        if (stopped.get()) return
        // capturer.switchCamera is async; notify the actual resulting facing so the self-view mirror
        // tracks the real camera (not an optimistic toggle that desyncs on error).
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            // Runs on the camera-switch callback thread, hence the volatile fields.
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                front = isFrontCamera
                onFacing?.invoke(isFrontCamera)
            }
            // On error, front and onFacing stay unchanged, so the mirror keeps the last confirmed
            // facing.
            override fun onCameraSwitchError(errorDescription: String?) {}
        })
    }

    /** Adopt a newly-bound camera under [lock], atomically with the [stopped] check so a late attach
     *  racing [stop] can't install un-disposed objects. Returns true if adopted, false if already
     *  stopped or a camera is already bound. Re-attaches pre-attached local [sinks] to the new track
     *  and re-creates the [feed] wrapper around the actual created track. */
    fun attachCamera(
        cap: CameraVideoCapturer,
        help: SurfaceTextureHelper,
        src: VideoSource,
        track: VideoTrack,
        isFront: Boolean,
    ): Boolean = synchronized(lock) {
        // On false nothing is adopted or disposed, so the caller still owns the passed capture
        // objects.
        if (stopped.get() || videoTrack != null) return@synchronized false
        capturer = cap
        helper = help
        videoSource = src
        videoTrack = track
        feed = WebRtcVideo(track)
        front = isFront
        // Iterating a synchronizedSet needs its own monitor; taken after lock, matching the lock
        // order.
        synchronized(sinks) {
            // runCatching keeps one failing sink from blocking the replay into the rest.
            for (sink in sinks) runCatching { track.addSink(sink) }
        }
        true
    }

    /** Stop ONLY the camera capture (keep the mic live); the camera objects are taken under [lock] so
     *  duplicate rapid taps can't double-dispose. */
    override fun stopCamera() {
        val cap: CameraVideoCapturer?
        val srcHelper: SurfaceTextureHelper?
        val vSrc: VideoSource?
        val vTrk: VideoTrack?
        synchronized(lock) {
            if (stopped.get()) return
            // Snapshot and null out under lock: a second rapid call finds nulls and disposes
            // nothing twice.
            cap = capturer; srcHelper = helper; vSrc = videoSource; vTrk = videoTrack
            capturer = null; helper = null; videoSource = null; videoTrack = null; feed = null
            // Remove local sinks from the dying track so a later restart's fresh VideoTrack doesn't
            // collide with stale sinks.
            if (vTrk != null) synchronized(sinks) { for (sink in sinks) runCatching { vTrk.removeSink(sink) } }
        }
        // Native calls run outside lock. The capturer is stopped before anything it feeds is
        // disposed, and the helper goes last.
        runCatching { cap?.stopCapture() }
        runCatching { cap?.dispose() }
        runCatching { vTrk?.dispose() }
        runCatching { vSrc?.dispose() }
        runCatching { srcHelper?.dispose() }
    }

    /** Restart capture on the current camera. Returns true on success, false if there is no camera,
     *  the media is stopped, or starting the capture failed. */
    override fun restartCamera(): Boolean {
        val cap = capturer ?: return false
        if (stopped.get()) return false
        // 640x480 at 24 fps. Only sinks attached via addSink are replayed; this does not re-attach
        // a track.
        return runCatching { cap.startCapture(640, 480, 24) }.isSuccess
    }

    fun addSink(sink: VideoSink) {
        synchronized(lock) {
            if (stopped.get()) return
            // Forwarded to the track only when newly added, so a duplicate addSink never registers
            // twice.
            if (sinks.add(sink)) {
                val track = videoTrack
                if (track != null) runCatching { track.addSink(sink) }
            }
        }
    }

    /** Detach a renderer that is being torn down, so it can't be replayed into a future track. */
    fun removeSink(sink: VideoSink) {
        synchronized(lock) {
            // The set entry is dropped even after stop, though the track is only touched while
            // live.
            if (sinks.remove(sink) && !stopped.get()) {
                val track = videoTrack
                if (track != null) runCatching { track.removeSink(sink) }
            }
        }
    }

    override fun stop() {
        val cap: CameraVideoCapturer?
        val srcHelper: SurfaceTextureHelper?
        val vSrc: VideoSource?
        val vTrk: VideoTrack?
        synchronized(lock) {
            // The CAS sits under lock so stop and attachCamera are serialized; a losing attach
            // sees stopped.
            if (!stopped.compareAndSet(false, true)) return          // idempotent: dispose exactly once
            cap = capturer; srcHelper = helper; vSrc = videoSource; vTrk = videoTrack
            capturer = null; helper = null; videoSource = null; videoTrack = null; feed = null
            synchronized(sinks) {
                // Sinks come off the track before it is disposed, and the set is emptied so
                // nothing replays later.
                for (sink in sinks) runCatching { vTrk?.removeSink(sink) }
                sinks.clear()
            }
            // A late switch callback then reaches no listener, though front may still update.
            onFacing = null
        }
        // Native dispose outside the lock.
        runCatching { cap?.stopCapture() }
        runCatching { cap?.dispose() }
        runCatching { vTrk?.dispose() }
        runCatching { vSrc?.dispose() }
        runCatching { srcHelper?.dispose() }
        // Audio is disposed only here; stopCamera leaves the mic running.
        runCatching { audioTrack.dispose() }
        runCatching { audioSource.dispose() }
    }
}
