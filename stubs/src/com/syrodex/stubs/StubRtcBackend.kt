/*
 * Stand-in for the native WebRTC media engine (WebRtcBackend can't load here): opens StubLocalMedia
 * and StubScreenMedia and builds StubRtcPeer connections. Hand it to CallEngine/CallCore in tests.
 * Like WebRtcBackend, it runs [beforeScreenCapture] before a screen capture starts.
 * Not part of the app.
 */
package com.syrodex.stubs

import com.syrodex.app.calls.CallError
import com.syrodex.app.calls.IceServerSpec
import com.syrodex.app.calls.LocalMedia
import com.syrodex.app.calls.PeerListener
import com.syrodex.app.calls.RtcBackend
import com.syrodex.app.calls.RtcPeer
import com.syrodex.app.calls.ScreenMedia
import com.syrodex.app.calls.VideoFeed

class StubRtcBackend(private val beforeScreenCapture: suspend () -> Unit = {}) : RtcBackend {
    override suspend fun openMedia(video: Boolean): LocalMedia = StubLocalMedia(video)

    override suspend fun openCamera(media: LocalMedia, onCameraError: (reason: String) -> Unit): VideoFeed? =
        (media as? StubLocalMedia ?: throw CallError("media", "média")).openCamera()

    override suspend fun openScreen(token: Any, onEnded: () -> Unit): ScreenMedia? {
        beforeScreenCapture()
        return StubScreenMedia()
    }

    override fun createPeer(servers: List<IceServerSpec>, key: ByteArray, media: LocalMedia, listener: PeerListener): RtcPeer =
        StubRtcPeer(servers, key, media as? StubLocalMedia ?: throw IllegalArgumentException("media"), listener)

    override val audioLevels: Boolean get() = true
}
