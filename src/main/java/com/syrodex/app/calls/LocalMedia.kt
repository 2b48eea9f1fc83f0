package com.syrodex.app.calls

/** Local media: audio, with an optional camera feed. */
interface LocalMedia {
    /**
     * Null when there is no camera feed; the audio is present either way.
     */
    val camera: VideoFeed?
    fun setCameraEnabled(enabled: Boolean)
    fun setAudioEnabled(enabled: Boolean)
    fun switchCamera()
    fun stop()

    /** Stop the video capture source while keeping the audio. Default no-op. */
    fun stopCamera() {}

    /** Restart the capture stopped by [stopCamera]; true if it could be
     *  restarted. Backends that cannot return false. */
    fun restartCamera(): Boolean = false
}
