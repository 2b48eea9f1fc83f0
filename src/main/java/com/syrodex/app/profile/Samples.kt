package com.syrodex.app.profile

import android.media.MediaFormat
import java.nio.ByteBuffer

/** Sequential access to a clip's video samples and their format. */
interface Samples {
  val format: MediaFormat
  /** Reads the current sample into [buf]. */
  @Throws(VideoTranscoder.Failed::class) fun read(buf: ByteBuffer): Int
  /**
   * timeUs belongs to the current sample, and advance moves to the next.
   */
  val timeUs: Long
  fun advance()
  fun seekTo(us: Long)
}
