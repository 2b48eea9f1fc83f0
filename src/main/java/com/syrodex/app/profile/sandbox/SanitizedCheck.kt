/*
 * Validates sanitizer output on the client side. The bytes must be non-empty, within a size cap,
 * end with the JPEG EOI marker and parse as a JPEG. Photos must be exactly 320x320, and previews
 * at most PREVIEW_SIDE on each side and 8 MiB in total.
 */
package com.syrodex.app.profile.sandbox

import com.syrodex.app.profile.MediaCheck

object SanitizedCheck {
    private const val PREVIEW_MAX_BYTES = 8 * 1024 * 1024

    fun photo(out: ByteArray, maxOutBytes: Int): Boolean {
        if (out.isEmpty() || out.size > maxOutBytes) return false
        if (!ImageSanitizer.endsWithEoi(out)) return false
        val dec = MediaCheck.jpegInfo(out) ?: return false
        return dec.width == 320 && dec.height == 320
    }

    fun preview(out: ByteArray): MediaCheck.JpegInfo? {
        if (out.isEmpty() || out.size > PREVIEW_MAX_BYTES) return null
        if (!ImageSanitizer.endsWithEoi(out)) return null
        val dec = MediaCheck.jpegInfo(out) ?: return null
        return dec.takeIf {
            it.width in 1..SanitizerWire.PREVIEW_SIDE && it.height in 1..SanitizerWire.PREVIEW_SIDE
        }
    }
}
