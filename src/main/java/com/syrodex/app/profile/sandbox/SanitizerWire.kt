package com.syrodex.app.profile.sandbox

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** The sandbox pipe protocol: a tiny wire format.
 *  This is codec only: no I/O beyond an InputStream/bytes, no sandbox logic. */
object SanitizerWire {

    const val OP_PHOTO = 1
    const val OP_LOCAL_IMAGE = 2

    const val ST_OK = 0
    const val ST_REFUSED = 1
    const val ST_BUSY = 2

    /** The preview byte cap; also the `max` a LOCAL_IMAGE request declares. */
    const val PREVIEW_MAX = 8 * 1024 * 1024
    /** Input length cap of a LOCAL_IMAGE request. */
    const val LOCAL_IMAGE_MAX = 48 * 1024 * 1024
    const val PREVIEW_SIDE = 2048

    /** Request header: magic(4) + op(1) + max(4 BE) + len(4 BE). */
    const val HEADER = 13

    class Request(val op: Int, val max: Int, val data: ByteArray)
    /** data is the payload on ST_OK, null otherwise. */
    class Response(val status: Int, val width: Int, val height: Int, val data: ByteArray?)

    private val REQ_MAGIC = byteArrayOf('K'.code.toByte(), 'Z'.code.toByte(), 'S'.code.toByte(), '1'.code.toByte())
    private val RESP_MAGIC = byteArrayOf('K'.code.toByte(), 'Z'.code.toByte(), 'R'.code.toByte(), '1'.code.toByte())

    // ---- encode ----

    fun encodeRequest(r: Request): ByteArray {
        val hdr = java.io.ByteArrayOutputStream(HEADER)
        hdr.write(REQ_MAGIC)
        /**
         * write(Int) keeps only the low 8 bits, so the op occupies exactly one header byte.
         */
        hdr.write(r.op)
        hdr.u32(r.max)
        hdr.u32(r.data.size)
        val out = ByteArray(HEADER + r.data.size)
        System.arraycopy(hdr.toByteArray(), 0, out, 0, HEADER)
        System.arraycopy(r.data, 0, out, HEADER, r.data.size)
        return out
    }

    fun encodeResponse(r: Response): ByteArray {
        // A non-OK status always encodes an empty body, whatever `data` holds, matching what
        // readResponse accepts for those statuses.
        val bytes = if (r.status == ST_OK) r.data ?: ByteArray(0) else ByteArray(0)
        val hdr = java.io.ByteArrayOutputStream(HEADER + bytes.size)
        hdr.write(RESP_MAGIC)
        hdr.write(r.status)
        // Dimensions travel as u16, so they are clamped: 70000 becomes 65535 and -5 becomes 0.
        hdr.u16(r.width.coerceIn(0, 0xFFFF))
        hdr.u16(r.height.coerceIn(0, 0xFFFF))
        hdr.u32(bytes.size)
        hdr.write(bytes)
        return hdr.toByteArray()
    }

    // ---- decode ----

    private fun readFully(input: InputStream, into: ByteArray, n: Int): Boolean {
        var off = 0
        while (off < n) {
            // A read may return fewer bytes than asked, so this loops until n bytes arrive or EOF
            // ends the stream.
            val r = input.read(into, off, n - off)
            if (r < 0) return false
            off += r
        }
        return true
    }

    /** True only once the stream is at EOF. */
    private fun atEnd(input: InputStream): Boolean = input.read() < 0

    /** Accepts only a whitelisted op with its exact `max`, a length in [1, inputCap(op, max)] and no trailing
     *  bytes. A malformed/oversized/half-open request returns null. */
    fun readRequest(input: InputStream): Request? {
        return try {
            val h = ByteArray(HEADER)
            if (!readFully(input, h, HEADER)) return null
            for (i in 0 until 4) if (h[i] != REQ_MAGIC[i]) return null
            val op = h[4].toInt() and 0xFF
            val max = h.u32(5)
            val len = h.u32(9)
            // `max` arrives as an unsigned 32-bit value in a Long. Anything above Int.MAX_VALUE
            // cannot match a cap, so it is rejected before toInt() could wrap it negative.
            val maxBound = if (max > Int.MAX_VALUE) -1 else inputCap(op, max.toInt())
            // The length is checked as a Long against the op's cap before anything is allocated,
            // so a header alone cannot force a larger buffer. Zero-length requests are refused.
            if (maxBound < 0 || len < 1 || len > maxBound.toLong()) return null
            val data = ByteArray(len.toInt())
            // atEnd consumes one byte, so any trailing byte after the payload makes the request
            // invalid.
            if (!readFully(input, data, data.size) || !atEnd(input)) return null
            Request(op, max.toInt(), data)
        } catch (_: Exception) {
            null
        }
    }

    /** Accepts ST_OK with a length in [1, maxData], or ST_REFUSED/ST_BUSY with an empty body, and no
     *  trailing bytes. Anything else returns null. */
    fun readResponse(input: InputStream, maxData: Int): Response? {
        return try {
            val h = ByteArray(HEADER)
            if (!readFully(input, h, HEADER)) return null
            for (i in 0 until 4) if (h[i] != RESP_MAGIC[i]) return null
            val status = h[4].toInt() and 0xFF
            val w = h.u16(5)
            val hh = h.u16(7)
            val len = h.u32(9)
            if (status == ST_OK && len in 1..maxData.toLong()) {
                val data = ByteArray(len.toInt())
                if (!readFully(input, data, data.size) || !atEnd(input)) return null
                Response(ST_OK, w, hh, data)
            } else if ((status == ST_REFUSED || status == ST_BUSY) && len == 0L && atEnd(input)) {
                Response(status, 0, 0, null)
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /** The input length cap for an op and its declared `max`: PHOTO with one of its two caps, LOCAL_IMAGE
     *  declaring PREVIEW_MAX, and only those. Any other op / cap returns -1. */
    fun inputCap(op: Int, max: Int): Int = when {
        // For example, PHOTO declaring 60 * 1024 = 61440 caps input at 61440 bytes. LOCAL_IMAGE
        // declares an 8 MiB preview but may send up to 48 MiB.
        op == OP_PHOTO && (max == 60 * 1024 || max == 40 * 1024) -> max
        op == OP_LOCAL_IMAGE && max == PREVIEW_MAX -> LOCAL_IMAGE_MAX
        else -> -1
    }

    private fun java.io.ByteArrayOutputStream.u32(v: Int) {
        // Each write keeps the low byte, giving big-endian order: 0x01020304 becomes 01 02 03 04.
        write(v ushr 24); write(v ushr 16); write(v ushr 8); write(v)
    }
    private fun java.io.ByteArrayOutputStream.u16(v: Int) {
        write(v ushr 8); write(v)
    }
    /**
     * Returns a Long so values of 2^31 and above stay positive for the range checks.
     */
    private fun ByteArray.u32(i: Int): Long =
        (((this[i].toLong() and 0xFF) shl 24) or ((this[i + 1].toLong() and 0xFF) shl 16) or
            ((this[i + 2].toLong() and 0xFF) shl 8) or (this[i + 3].toLong() and 0xFF))
    private fun ByteArray.u16(i: Int): Int =
        ((this[i].toInt() and 0xFF) shl 8) or (this[i + 1].toInt() and 0xFF)
}
