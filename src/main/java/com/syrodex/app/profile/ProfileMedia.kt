package com.syrodex.app.profile

// ProfileMedia is the platform media seam.
interface ProfileMedia {
    // reencodeJpeg re-encodes the JPEG to fit under max bytes, or returns null.
    fun reencodeJpeg(jpeg: ByteArray, w: Int, h: Int, max: Int): ByteArray?

    // videoDecodes reports whether the WebM bytes decode. The default false makes
    // recodeVideo refuse rather than pass on unverified bytes.
    fun videoDecodes(webm: ByteArray, w: Int, h: Int): Boolean = false

    // recodeVideo returns Ok with the input when it decodes, otherwise Refused.
    fun recodeVideo(webm: ByteArray, w: Int, h: Int): VideoOut = if (videoDecodes(webm, w, h)) VideoOut.Ok(webm) else VideoOut.Refused
}
