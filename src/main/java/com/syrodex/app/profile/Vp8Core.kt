/*
 * Decodes a video sample source and re-encodes a time window of it as a square 320×320 VP8 stream
 * packed by WebmWriter, returning the file bytes. A single loop in transcode alternates four
 * steps: feeding compressed samples to the decoder, taking decoded images in the window, closing
 * the encoder input once decoding ends, and draining encoded frames. Each accepted image is
 * cropped and rotated into the reused y/u/v arrays through copyPlane and YuvCrop, then copied into
 * an encoder input by feedEncoder. One BufferInfo is shared by decoder and encoder dequeues, and
 * both codecs are stopped and released in finally.
 */
package com.syrodex.app.profile

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.util.concurrent.CancellationException
import kotlin.math.max

internal object Vp8Core {

    /**
     * Output side in pixels; each chroma plane is SIDE/2 square, so u and v hold SIDE*SIDE/4 bytes
     * each.
     */
    private const val SIDE = 320

    /**
     * deadlineNs is an absolute System.nanoTime value; throws Unavailable, Failed or
     * CancellationException instead of returning partial output.
     */
    fun transcode(
        src: Samples, rotation: Int, startMs: Long, lenMs: Long,
        crop: FloatArray, bitrate: Int, onProgress: (Float) -> Unit,
        deadlineNs: Long, expect: Pair<Int, Int>?, cancelled: () -> Boolean,
    ): ByteArray {
        var dec: MediaCodec? = null
        var enc: MediaCodec? = null
        try {
            val format = src.format
            val mime = format.getString(MediaFormat.KEY_MIME)
                ?: throw VideoTranscoder.Failed("Aucune piste vidéo")
            // Base flexible (YUV420 partout) : crop = sous-échantillonnage 2× des plans.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            dec = MediaCodec.createDecoderByType(mime)
            dec.configure(format, null, null, 0)
            dec.start()
            val out = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, SIDE, SIDE).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            // Only a failure to create the encoder becomes Unavailable; configure errors still
            // propagate as they are.
            val encoder = try {
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_VP8)
            } catch (e: Exception) {
                throw VideoTranscoder.Unavailable()
            }
            enc = encoder
            encoder.configure(out, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            src.seekTo(startMs * 1000)
            val muxer = WebmWriter(SIDE, SIDE)

            val startUs = startMs * 1000
            val endUs = (startMs + lenMs) * 1000
            val y = ByteArray(SIDE * SIDE)
            val u = ByteArray(SIDE * SIDE / 4)
            val v = ByteArray(SIDE * SIDE / 4)
            var encDone = false
            val bufInfo = MediaCodec.BufferInfo()
            val planes = PlaneBuffers()
            var inputDone = false
            var sourceDone = false
            var encInputDone = false
            // Stays 0 if no frame reached the encoder, so the end-of-stream stamp is then 33 333
            // µs.
            var lastOutPtsUs = 0L   // PTS relatif de la dernière image envoyée à l'encodeur
            // MIN_VALUE marks that no frame has been kept yet, so the first frame in the window
            // always passes the rate limit.
            var lastFramePtsUs = Long.MIN_VALUE

            while (true) {
                if (encDone) {
                    // Zero frames means nothing was kept in the window or no key frame ever came
                    // out of the encoder.
                    if (muxer.frameCount == 0) throw VideoTranscoder.Failed("Aucune image décodée")
                    onProgress(1f)
                    // Durée plafonnée à 5 s, jamais plus longue que les vraies images.
                    return muxer.finish(minOf(muxer.durationMs(), 5000.0))
                }
                if (cancelled()) throw CancellationException("annulé")
                if (System.nanoTime() > deadlineNs) throw VideoTranscoder.Failed("Transcodage trop long")
                if (!inputDone) {
                    val idx = dec.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        val buf = dec.getInputBuffer(idx)!!
                        val n = src.read(buf)
                        // A negative count ends the source; WebmSamples returns -1 after its last
                        // frame. Samples up to 200 000 µs past endUs are still fed.
                        if (n < 0 || src.timeUs > endUs + 200_000) {
                            dec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            dec.queueInputBuffer(idx, 0, n, src.timeUs, 0)
                            src.advance()
                        }
                    }
                }
                if (!sourceDone) {
                    val idx = dec.dequeueOutputBuffer(bufInfo, 10_000)
                    if (idx >= 0) {
                        // eos and pts are read into locals now because drainEncoder, called inside
                        // feedEncoder, overwrites the shared bufInfo.
                        val eos = bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val pts = bufInfo.presentationTimeUs
                        // A frame is kept only if at least 31 333 µs follow the last kept one: at
                        // 60 fps (16 667 µs gaps) frames at 0 and 33 333 are kept and the one at
                        // 16 667 is dropped.
                        if (bufInfo.size > 0 && pts in startUs..endUs &&
                            (lastFramePtsUs == Long.MIN_VALUE || pts - lastFramePtsUs >= 31_333)) {
                            // ~30 fps maxi.
                            val img = dec.getOutputImage(idx)
                            if (img != null) {
                                if (img.format != ImageFormat.YUV_420_888) {
                                    img.close()
                                    throw VideoTranscoder.Failed("Format vidéo non pris en charge (HDR 10 bits ?)")
                                }
                                // expect is the size announced by the header; the decoded crop
                                // rectangle must match it exactly.
                                if (expect != null &&
                                    (img.cropRect.width() != expect.first ||
                                        img.cropRect.height() != expect.second)) {
                                    img.close()
                                    throw VideoTranscoder.Failed("Dimensions décodées différentes de l'en-tête")
                                }
                                // Timestamps restart at 0 at startMs, so the output begins at time
                                // zero.
                                val relPtsUs = pts - startUs
                                cropImage(img, rotation, crop, y, u, v, SIDE, planes)
                                img.close()
                                // The lambda drains encoded output while no encoder input is free,
                                // and it can already observe the encoder's end of stream.
                                feedEncoder(encoder, y, u, v, SIDE, relPtsUs) {
                                    drainEncoder(encoder, bufInfo, muxer)?.let { encDone = it }
                                }
                                // With lenMs 3000 and relPtsUs 1 500 000 this reports 0.5.
                                onProgress((relPtsUs.toFloat() / (lenMs * 1000)).coerceIn(0f, 1f))
                                lastOutPtsUs = relPtsUs
                                lastFramePtsUs = pts
                            }
                        }
                        // Every dequeued buffer is released, kept or not, and never rendered.
                        dec.releaseOutputBuffer(idx, false)
                        // A frame past endUs ends decoding even if the decoder has not signalled
                        // end of stream.
                        if (eos || pts > endUs) sourceDone = true
                    }
                }
                // Fin de flux une image (~30 fps) après la dernière envoyée.
                if (sourceDone && !encInputDone) {
                    // Sent only once; retried on later iterations while no input buffer is free.
                    val inIdx = encoder.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        // The end-of-stream stamp is one frame period after the last frame: 2 966
                        // 667 gives 3 000 000.
                        encoder.queueInputBuffer(inIdx, 0, 0, lastOutPtsUs + 33_333,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        encInputDone = true
                    }
                }
                if (drainEncoder(encoder, bufInfo, muxer) == true) encDone = true
            }
        } finally {
            // Each call is guarded separately so that one failing stop or release does not skip
            // the others.
            try { dec?.stop() } catch (_: Exception) {}
            try { dec?.release() } catch (_: Exception) {}
            try { enc?.stop() } catch (_: Exception) {}
            try { enc?.release() } catch (_: Exception) {}
        }
    }

    /** null : rien à vider ; false : vidé sans fin de flux ; true : fin de flux atteinte. */
    private fun drainEncoder(enc: MediaCodec, bufInfo: MediaCodec.BufferInfo, muxer: WebmWriter): Boolean? {
        // Becomes false after the first buffer is handled, so null means that no buffer was
        // available at all.
        var drained: Boolean? = null
        do {
            val idx = enc.dequeueOutputBuffer(bufInfo, 0)
            if (idx < 0) return drained
            val eos = bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            // Empty buffers and codec-config buffers are released without reaching the muxer.
            if (bufInfo.size > 0 && bufInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val buf = enc.getOutputBuffer(idx)!!
                buf.position(bufInfo.offset)
                buf.limit(bufInfo.offset + bufInfo.size)
                val data = ByteArray(bufInfo.size)
                buf.get(data)
                val key = bufInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                // Saute les frames avant la toute première clé.
                val timeMs = bufInfo.presentationTimeUs / 1000
                // Until the muxer holds a frame, only key frames are accepted; negative times are
                // clamped to 0 ms.
                if (muxer.frameCount > 0 || key) muxer.add(data, max(timeMs, 0L), key)
            }
            enc.releaseOutputBuffer(idx, false)
            drained = false
        } while (!eos)
        return true
    }

    /**
     * Retries dequeueInputBuffer with a 10 ms timeout up to 500 times, calling drain before each
     * retry, then fails as blocked.
     */
    private inline fun feedEncoder(
        enc: MediaCodec, y: ByteArray, u: ByteArray, v: ByteArray, side: Int, ptsUs: Long,
        drain: () -> Unit,
    ) {
        var idx = enc.dequeueInputBuffer(10_000)
        var spins = 0
        while (idx < 0) {
            drain()
            if (++spins > 500) throw VideoTranscoder.Failed("Encodeur bloqué")
            idx = enc.dequeueInputBuffer(10_000)
        }
        // Image YUV_420_888 (getInputImage) : plans à rowStride/pixelStride libres
        // -> recopie ligne à ligne.
        val bImg = enc.getInputImage(idx)
        if (bImg != null) {
            writePlane(bImg.planes[0], y, side, side)
            writePlane(bImg.planes[1], u, side / 2, side / 2)
            writePlane(bImg.planes[2], v, side / 2, side / 2)
        } else {
            val inBuf = enc.getInputBuffer(idx)!!; inBuf.clear()
            // When the input format cannot be read, 19 is used; any value other than semi-planar
            // writes U then V as whole planes.
            val colorFormat = try { enc.inputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) } catch (e: Exception) { 19 }
            inBuf.put(y)
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                // Semi-planar layout interleaves the chroma bytes as U0 V0 U1 V1.
                for (i in u.indices) { inBuf.put(u[i]); inBuf.put(v[i]) }
            } else { inBuf.put(u); inBuf.put(v) }
        }
        // The declared size is the packed I420 size, 320*320*3/2 = 153 600 bytes, in both
        // branches.
        enc.queueInputBuffer(idx, 0, side * side * 3 / 2, ptsUs, 0)
    }

    /**
     * One reusable array per plane index, replaced only when a plane needs more room.
     */
    private class PlaneBuffers {
        val arrays = arrayOfNulls<ByteArray>(3)
    }

    /**
     * With pixelStride 1 each row is copied in bulk at row*rowStride; otherwise each byte is put
     * at an absolute index, for example row 1, column 3 with pixelStride 2 and rowStride 320 lands
     * at 326.
     */
    private fun writePlane(p: Image.Plane, src: ByteArray, w: Int, h: Int) {
        val buf = p.buffer
        val rs = p.rowStride
        val ps = p.pixelStride
        for (row in 0 until h) {
            if (ps == 1) {
                buf.position(row * rs); buf.put(src, row * w, w)
            } else for (col in 0 until w) {
                buf.put(col * ps + row * rs, src[row * w + col])
            }
        }
    }

    /** Extrait carré pivoté vers les trois plans d'entrée. */
    private fun cropImage(
        img: Image, rotation: Int, crop: FloatArray,
        y: ByteArray, u: ByteArray, v: ByteArray, side: Int, bufs: PlaneBuffers,
    ) {
        // Chroma uses the crop rectangle halved, with width and height rounded up: a width of 1079
        // becomes 540.
        val cr = img.cropRect
        // Luma.
        YuvCrop.sample(copyPlane(img.planes, bufs, 0),
            cr.left, cr.top, cr.width(), cr.height(), rotation, crop, y, side, side)
        // Chroma (plans à la moitié de résolution).
        val chromaStride = (side / 2)
        YuvCrop.sample(copyPlane(img.planes, bufs, 1),
            cr.left / 2, cr.top / 2, (cr.width() + 1) / 2, (cr.height() + 1) / 2,
            rotation, crop, u, chromaStride, chromaStride)
        YuvCrop.sample(copyPlane(img.planes, bufs, 2),
            cr.left / 2, cr.top / 2, (cr.width() + 1) / 2, (cr.height() + 1) / 2,
            rotation, crop, v, chromaStride, chromaStride)
    }

    /** Recopie un plan d'image dans un tableau réutilisé. */
    private fun copyPlane(planes: Array<Image.Plane>, bufs: PlaneBuffers, idx: Int): YuvCrop.Plane {
        val p = planes[idx]
        // A duplicate leaves the image buffer's own position unchanged, and rewind reads the plane
        // from its first byte.
        val buf = p.buffer.duplicate(); buf.rewind()
        val n = buf.remaining()
        var arr = bufs.arrays[idx]
        // The array can be larger than n; only the first n bytes belong to this plane.
        if (arr == null || arr.size < n) { arr = ByteArray(n); bufs.arrays[idx] = arr }
        buf.get(arr, 0, n)
        return YuvCrop.Plane(arr, p.rowStride, p.pixelStride)
    }
}
