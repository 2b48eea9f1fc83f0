package com.syrodex.app.calls

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Screen-share capture. Owns the [capturer] + the source/track/helper; [stop] disposes them exactly
 * once and marks [ended].
 */
class WebRtcScreen(
    private val capturer: VideoCapturer,
    private val helper: SurfaceTextureHelper,
    private val source: VideoSource,
    val videoTrack: VideoTrack,
    private val ended: AtomicBoolean,
) : ScreenMedia {

    private val stopped = AtomicBoolean(false)
    private val sinks: MutableSet<VideoSink> = Collections.synchronizedSet(LinkedHashSet())

    override val track: VideoFeed = WebRtcVideo(videoTrack)

    fun addSink(sink: VideoSink) {
        // Held under the set's monitor so stop cannot tear down between the check and the attach;
        // the set insert gates the track call, so a duplicate sink is registered once.
        synchronized(sinks) { if (!stopped.get() && sinks.add(sink)) videoTrack.addSink(sink) }
    }

    fun removeSink(sink: VideoSink) {
        synchronized(sinks) { if (sinks.remove(sink) && !stopped.get()) videoTrack.removeSink(sink) }
    }

    override fun stop() {
        // Only the first stop proceeds. ended is set before teardown so holders of the shared flag
        // see the end early.
        if (!stopped.compareAndSet(false, true)) return
        ended.set(true)
        // Iterating a synchronizedSet requires holding its monitor.
        synchronized(sinks) { for (sink in sinks) runCatching { videoTrack.removeSink(sink) }; sinks.clear() }
        runCatching { capturer.stopCapture() }
        runCatching { capturer.dispose() }
        runCatching { videoTrack.dispose() }
        runCatching { source.dispose() }
        runCatching { helper.dispose() }
    }
}
