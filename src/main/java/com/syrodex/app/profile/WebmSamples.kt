/*
 * Serves an in-memory list of VP8 frames as Samples: read copies the current frame into the
 * decoder buffer, timeUs gives its time in µs, and advance moves to the next; seekTo always
 * restarts at the first frame.
 */
package com.syrodex.app.profile

import android.media.MediaFormat
import java.nio.ByteBuffer

/** Source d'échantillons sur une liste d'images VP8. */
internal class WebmSamples(
    private val frames: List<MediaCheck.Frame>,
    w: Int, h: Int,
) : Samples {
    private var index = 0
    override val format: MediaFormat =
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, w, h)

    override fun seekTo(us: Long) { index = 0 }

    override fun read(buf: ByteBuffer): Int {
        if (index >= frames.size) return -1
        val data = frames[index].data
        if (data.size > buf.capacity()) throw VideoTranscoder.Failed("Image trop grande")
        buf.clear(); buf.put(data)
        return data.size
    }

    override val timeUs: Long
        get() = if (index < frames.size) frames[index].timeMs * 1000 else Long.MAX_VALUE

    override fun advance() { index++ }
}
