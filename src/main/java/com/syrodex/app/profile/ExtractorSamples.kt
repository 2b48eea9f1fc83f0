/*
 * Adapts a MediaExtractor to Samples: callers seek, read each encoded sample into a buffer, then
 * advance.
 */
package com.syrodex.app.profile

import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer

// ExtractorSamples: Samples over a live MediaExtractor.
class ExtractorSamples(private val ex: MediaExtractor, override val format: MediaFormat) : Samples {
    /**
     * Lands on the sync sample at or before the requested time.
     */
    override fun seekTo(us: Long) = ex.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    override fun read(buf: ByteBuffer): Int = ex.readSampleData(buf, 0)
    override val timeUs: Long get() = ex.sampleTime
    override fun advance() {
        ex.advance()
    }
}
