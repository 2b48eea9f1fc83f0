/*
 * Stand-in for the local microphone/camera of the WebRTC engine: audio with a steady voice level
 * while enabled (measured as cumulative energy over time, like WebRTC's audio stats), and an
 * optional camera feed. Not part of the app.
 */
package com.syrodex.stubs

import com.syrodex.app.calls.AudioLevel
import com.syrodex.app.calls.LocalMedia
import com.syrodex.app.calls.VideoFeed

class StubLocalMedia(video: Boolean, private val voice: Double = 0.3) : LocalMedia {
    @Volatile override var camera: VideoFeed? = if (video) StubVideoFeed("camera") else null
        private set
    @Volatile var audioEnabled = true
        private set
    @Volatile var front = true
        private set
    @Volatile var stopped = false
        private set

    private var energy = 0.0
    private var duration = 0.0
    private var last = System.nanoTime()

    override fun setCameraEnabled(enabled: Boolean) { (camera as? StubVideoFeed)?.enabled = enabled }
    override fun setAudioEnabled(enabled: Boolean) { audioEnabled = enabled }
    override fun switchCamera() { front = !front }
    override fun stop() { stopped = true; camera = null }
    override fun stopCamera() { camera = null }

    /** Opens a camera feed on this media (RtcBackend.openCamera). */
    fun openCamera(): VideoFeed {
        check(!stopped) { "media stopped" }
        return camera ?: StubVideoFeed("camera").also { camera = it }
    }

    /** Cumulative level counters: energy grows by level² per second while the microphone is on. */
    @Synchronized
    fun level(): AudioLevel {
        val now = System.nanoTime()
        val dt = (now - last).coerceAtLeast(1L) / 1e9
        last = now
        val lvl = if (audioEnabled && !stopped) voice else 0.0
        energy += lvl * lvl * dt
        duration += dt
        return AudioLevel(energy, duration, lvl)
    }
}
