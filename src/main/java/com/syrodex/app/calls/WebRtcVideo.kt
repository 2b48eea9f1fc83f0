package com.syrodex.app.calls

import org.webrtc.VideoTrack

/** The WebRTC-backed [VideoFeed]: wraps a native [VideoTrack]. */
class WebRtcVideo(val track: VideoTrack) : VideoFeed
