/*
 * Stand-in for a screen capture (MediaProjection + WebRTC capturer): a screen feed stopped once. Not part of the app.
 */
package com.syrodex.stubs

import com.syrodex.app.calls.ScreenMedia
import com.syrodex.app.calls.VideoFeed

class StubScreenMedia : ScreenMedia {
    override val track: VideoFeed = StubVideoFeed("screen")
    @Volatile var stopped = false
        private set

    override fun stop() {
        stopped = true
        (track as StubVideoFeed).enabled = false
    }
}
