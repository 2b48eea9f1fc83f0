package com.syrodex.app.profile.sandbox

import com.syrodex.app.profile.MediaCheck

/**
 * Rebuild-and-check image sanitization. Every returned array is a fresh JPEG re-encoded from decoded
 * pixels, and the result must pass [SanitizedCheck] and [MediaCheck.jpegInfo] before it is handed back.
 * Two contracts (photo / local image), each with a bounded decode. Testable through any [ImageCodec].
 */
internal object ImageSanitizer {
    /** Local image: max either side at inSampleSize=1. */
    const val LOCAL_SIDE_MAX = 20_000
    /** Local image: max pixels at inSampleSize=1. */
    const val LOCAL_PIXELS_MAX = 250_000_000L
    /** Decoder side cap applied through the sample size. */
    const val DECODE_SIDE_MAX = 4096
    /** Decoder pixel cap applied through the sample size. */
    const val DECODE_PIXELS_MAX = 16_777_216L

    /** JPEG EOI check: the last two bytes are `FF D9`. */
    fun endsWithEoi(b: ByteArray): Boolean =
        b.size >= 4 && (b[b.size - 2].toInt() and 0xff) == 0xff && (b[b.size - 1].toInt() and 0xff) == 0xd9

    /**
     * Power-of-two inSampleSize so the decoded bitmap is within both caps:
     * `max(ceil(w/s), ceil(h/s)) <= DECODE_SIDE_MAX` and `ceil(w/s)*ceil(h/s) <= DECODE_PIXELS_MAX`.
     * Starts at 1 and doubles until both hold, stopping at 1024.
     */
    fun sampleFor(w: Int, h: Int): Int {
        var s = 1
        // Inputs within the LOCAL limits meet both caps by s=8, so the 1024 stop is not reached
        // for them.
        while (s < 1024) {
            val dw = (w + s - 1) / s
            val dh = (h + s - 1) / s
            // Example: for 20000x12500, s=8 gives 2500x1563 = 3,907,500 pixels, the first size
            // within both caps.
            if (maxOf(dw, dh) <= DECODE_SIDE_MAX && dw.toLong() * dh <= DECODE_PIXELS_MAX) break
            s *= 2
        }
        return s
    }

    /**
     * @param max the byte cap for both the input and the re-encoded output; only 61440 and 40960 are accepted.
     * Returns a square re-encoded photo, or null. Only decoded pixels are drawn into the result.
     */
    fun photo(data: ByteArray, max: Int, codec: ImageCodec): ByteArray? {
        val expected = max
        if (expected != 61440 && expected != 40960) return null
        if (data.isEmpty() || data.size > expected) return null
        if (MediaCheck.checkJpeg(data) != null) return null
        if (!endsWithEoi(data)) return null
        val info = MediaCheck.jpegInfo(data) ?: return null
        val b = codec.bounds(data) ?: return null
        // The decoder's header reading must agree with the JPEG parser's, or the input is
        // rejected.
        if (b.width != info.width || b.height != info.height) return null
        if (b.mime != null && b.mime != "image/jpeg") return null
        // Photos are at most 61440 bytes, so they are decoded at full resolution with no sampling.
        val img = codec.decode(data, 1) ?: return null
        try {
            if (img.width != info.width || img.height != info.height) return null
            val out = codec.squareJpeg(img, 320, expected) ?: return null
            // only the fresh re-encode is returned, and it must pass the downstream check
            return if (SanitizedCheck.photo(out, expected)) out else null
        } finally {
            // Runs on every return after a successful decode, including the rejections above.
            codec.release(img)
        }
    }

    /**
     * Returns a re-encoded preview (at most 2048px per side, 8 MiB) of a local image, or null.
     */
    fun localImage(data: ByteArray, codec: ImageCodec): ByteArray? {
        // 48 MiB is 50,331,648 bytes.
        if (data.isEmpty() || data.size > SanitizerWire.LOCAL_IMAGE_MAX) return null
        val b = codec.bounds(data) ?: return null
        if (b.width < 1 || b.height < 1 || b.width > LOCAL_SIDE_MAX || b.height > LOCAL_SIDE_MAX) return null
        if (b.width.toLong() * b.height > LOCAL_PIXELS_MAX) return null
        // Values outside 1..8 fall back to 1, so no transform is applied.
        val orient = codec.orientation(data).takeIf { it in 1..8 } ?: 1   // metadata is allowed; pixels never copied
        val sample = sampleFor(b.width, b.height)
        val img = codec.decode(data, sample) ?: return null
        try {
            // the decoder may round a sampled side up by one
            val sw = (b.width + sample - 1) / sample
            val sh = (b.height + sample - 1) / sample
            // Example: width 5001 at sample 2 gives sw 2501, so a decoded width of up to 2502 is
            // accepted.
            if (img.width < 1 || img.height < 1 || img.width > sw + 1 || img.height > sh + 1) return null
            val out = codec.previewJpeg(img, SanitizerWire.PREVIEW_SIDE, orient, SanitizerWire.PREVIEW_MAX) ?: return null
            // the fresh re-encoded preview must pass the same safety check
            return if (SanitizedCheck.preview(out) != null) out else null
        } finally {
            codec.release(img)
        }
    }

    /**
     * Dispatch a sanitizer request to the right contract. Any failure maps to status 1; success is
     * status 0 with the output's JPEG geometry. Requests rejected by [SanitizerWire.inputCap] never touch
     * their bytes.
     */
    fun handle(req: SanitizerWire.Request, codec: ImageCodec): SanitizerWire.Response {
        val fail = SanitizerWire.Response(1, 0, 0, null)
        return try {
            // A negative cap rejects the op/max pair before req.data is read.
            if (SanitizerWire.inputCap(req.op, req.max) < 0) {
                fail
            } else {
                val out: ByteArray? = when (req.op) {
                    1 -> photo(req.data, req.max, codec)
                    2 -> localImage(req.data, codec)
                    else -> null
                }
                val m = out?.let { MediaCheck.jpegInfo(it) }
                // Status 0 requires the output to parse as a JPEG; the reported size comes from
                // that parse.
                if (out == null || m == null) fail
                else SanitizerWire.Response(0, m.width, m.height, out)
            }
        } catch (_: Throwable) {
            fail
        }
    }
}
