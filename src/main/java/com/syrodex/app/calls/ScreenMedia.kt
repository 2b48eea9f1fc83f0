package com.syrodex.app.calls

/** A live screen-capture track. */
interface ScreenMedia {
    /**
     * The capture as a video feed, usable wherever a camera feed is.
     */
    val track: VideoFeed
    fun stop()
}
