/*
 * Stand-in for a native WebRTC video track (the media engine can't load here): a named feed that
 * can be switched on and off. Not part of the app.
 */
package com.syrodex.stubs

import com.syrodex.app.calls.VideoFeed

class StubVideoFeed(val kind: String) : VideoFeed {
    @Volatile var enabled = true
}
