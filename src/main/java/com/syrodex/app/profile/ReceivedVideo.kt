package com.syrodex.app.profile

/** Re-encodes a received video's sample payload into the fixed square VP8
 *  artifact, or refuses. */
object ReceivedVideo {
  // Unparseable samples or out-of-range dimensions are refused; a missing
  // VP8 encoder or decoder is unavailable.
  fun recode(webm: ByteArray, w: Int, h: Int): VideoOut {
    val samples = MediaCheck.webmFrames(webm) ?: return VideoOut.Refused
    // Samples are parsed before the encoder check, so malformed input refuses even on devices
    // without VP8.
    if (w !in 1..640 || h !in 1..640) return VideoOut.Refused
    if (!VideoTranscoder.hasVp8Encoder() || !VideoTranscoder.hasVp8Decoder(w, h)) {
      return VideoOut.Unavailable
    }
    // Centered square crop, as fractions of the frame.
    val crop = if (w >= h) {
      // Landscape: center the height x height square.
      val f = h.toFloat() / w
      // For example, 640x480 gives f = 0.75 and a crop of {0.125, 0, 0.75, 1}.
      floatArrayOf((1f - f) / 2f, 0f, f, 1f)
    } else {
      val f = w.toFloat() / h
      floatArrayOf(0f, (1f - f) / 2f, 1f, f)
    }
    // Computed once before the loop, so the second encode only gets the time the first left.
    val deadline = System.nanoTime() + DEADLINE_MS * 1_000_000L
    return try {
      // Two bitrate steps; the lower one only if the first output is over the cap.
      val encodes = intArrayOf(400_000, 240_000)
      for (bps in encodes) {
        val webm = Vp8Core.transcode(
          WebmSamples(samples, w, h), 0, 0, 4_950L, crop, bps, {}, deadline, w to h, { false }
        )
        // The first output within the cap is returned without trying the lower bitrate.
        if (webm.size <= ProfileProto.VIDEO_MAX) {
          return if (ProfileValidate.recodedShapeOk(webm)) VideoOut.Ok(webm)
          else VideoOut.Refused // encoder regression - never stored
        }
      }
      VideoOut.Refused // still over after the floor
    } catch (_: VideoTranscoder.Unavailable) {
      VideoOut.Unavailable
    } catch (_: Throwable) {
      // Any other failure, including the deadline, refuses.
      VideoOut.Refused
    }
  }

  // One monotonic budget shared by both encodes.
  const val DEADLINE_MS = 25_000L
}
