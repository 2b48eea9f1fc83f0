package com.syrodex.app.profile

/** Outcome of recoding a received video. */
sealed class VideoOut {
  class Ok(val webm: ByteArray) : VideoOut()
  object Refused : VideoOut() // malformed input, decode failure, cap
  /**
   * Lets a video be accepted without a clip instead of being refused.
   */
  object Unavailable : VideoOut() // no usable VP8 encoder or decoder
}
