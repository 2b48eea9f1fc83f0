/*
 * Validates uploaded profile media held fully in memory. JPEGs are read by walking the marker
 * segments up to the first frame header to get the dimensions. WebM files are read by walking EBML
 * elements to collect the doc type, tracks, timecode scale, duration and block count, and
 * `webmFrames` can then split them into video frames. `checkJpeg` and `checkWebm` return null to
 * accept, or a short reason string. Each WebM entry point builds its own `Reader`, so each call
 * gets a fresh element budget.
 */
package com.syrodex.app.profile

// Media validation for profile uploads (JPEG and WebM). No libraries, no
// native decoder.
//
// All parsing is bounds-checked — malformed input either fails validation or
// throws, and the WebM entry points turn any exception into a rejection.
object MediaCheck {
    /**
     * Matroska top-level IDs (Cluster, Segment children and the like). An unknown-size Cluster
     * stops at the first child whose ID is in this set, so the next Cluster also ends the current
     * one.
     */
    private val LEVEL1 = setOf(0x1F43B675L, 0x1C53BB6BL, 0x1254C367L, 0x1043A770L,
        0x1549A966L, 0x1654AE6BL, 0x114D9B74L, 0x1941A469L)

    /**
     * Thrown by `Reader` and the element helpers on any bounds or format violation. Each public
     * WebM entry point catches it, along with any other exception, and returns null.
     */
    private class MalformedData : Exception()

    // ── JPEG ────────────────────────────────────────────────────────────────
    fun isJpeg(b: ByteArray) = b.size >= 3 && (b[0].u() == 0xFF) && (b[1].u() == 0xD8) && (b[2].u() == 0xFF)

    data class JpegInfo(val width: Int, val height: Int)

    /**
     * Scans markers from offset 2, just past SOI. It returns the size from the first SOF marker
     * (C0–CF except C4, C8 and CC) and returns null on a non-FF byte, truncation, SOS or EOI
     * before any SOF, or a bad segment length.
     */
    fun jpegInfo(b: ByteArray): JpegInfo? {
        if (!isJpeg(b)) return null
        var i = 2
        var markers = 0
        // The marker counter caps the walk at 10000 segments, however the lengths are chained.
        while (i + 1 < b.size && markers++ < 10000) {
            if (b[i].u() != 0xFF) return null
            var m = b[i + 1].u()
            i += 2
            // Extra 0xFF fill bytes before a marker code are skipped.
            while (m == 0xFF) { if (i >= b.size) return null; m = b[i].u(); i++ }
            // SOI, TEM and RST0–RST7 carry no length field, so the walk moves straight on to the
            // next marker.
            if (m == 0xD8 || m == 0x01 || m in 0xD0..0xD7) continue
            if (m == 0xD9 || m == 0xDA) break
            if (i + 1 >= b.size) return null
            // Big-endian segment length that counts its own two bytes. From `i` on the length
            // field, `i + len` is the next marker's 0xFF.
            val len = (b[i].u() shl 8) or b[i + 1].u()
            // A length below 2 or one that runs past the buffer ends the walk, and the result is
            // null.
            if (len < 2 || i + len > b.size) break
            if (m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                if (len < 7) return null
                // SOF payload is length(2), precision(1), height(2), width(2). `len >= 7` plus the
                // earlier bounds check keep `i+6` inside the buffer.
                val h = (b[i + 3].u() shl 8) or b[i + 4].u()
                val w = (b[i + 5].u() shl 8) or b[i + 6].u()
                return JpegInfo(w, h)
            }
            // advance past this segment
            i += len
        }
        return null
    }

    /**
     * The result is null when accepted, "magic" for a bad start, "jpeg" when no frame header is
     * found, or "dims" for an out-of-range size.
     */
    fun checkJpeg(b: ByteArray): String? {
        if (!isJpeg(b)) return "magic"
        val m = jpegInfo(b) ?: return "jpeg"
        // Both sides must be 1..640. For example, 640x480 passes, while 641x10 or 0x100 gives
        // "dims".
        if (m.width !in 1..640 || m.height !in 1..640) return "dims"
        return null
    }

    // ── WebM ────────────────────────────────────────────────────────────────
    data class WebmInfo(
        val docType: String,
        val tracks: List<Track>,
        val infoMs: Double,
        val blocksMs: Double,
        val blocks: Int,
    ) {
        /**
         * Takes the larger of the header duration and the last block time, so a short stated
         * duration cannot hide later blocks. For example, infoMs 1000 and blocksMs 4800 give 4800.
         */
        val durationMs get() = maxOf(infoMs, blocksMs)
    }
    /**
     * Fields the track entry lacks stay 0, or null for the codec, as built by `tr`.
     */
    data class Track(val number: Long, val type: Long, val codec: String?, val width: Long, val height: Long)

    // Fully bounds-checked EBML element walker. Hard element-count budget so
    // a crafted file with huge numbers of degenerate elements is rejected
    // instead of being walked indefinitely.
    private class Reader(val data: ByteArray) {
        /**
         * Counts every element read through this instance, across all walks it performs.
         */
        private var elements = 0
        /**
         * `element` calls this before reading each element. Going past `MAX_ELEMENTS` aborts the
         * parse.
         */
        fun count() { if (++elements > MAX_ELEMENTS) throw MalformedData() }

        /**
         * Reads an EBML ID of 1–4 bytes, sized by its first set leading bit, with the marker bit
         * kept in the value. For example, first byte 0x42 has 0x40 set, so two bytes are read,
         * giving 0x4282.
         */
        fun id(pos: Int, limit: Int): Pair<Long, Int> {
            if (pos >= limit) throw MalformedData()
            val b = data[pos].toInt()
            val len = when {
                b and 0x80 != 0 -> 1; b and 0x40 != 0 -> 2
                b and 0x20 != 0 -> 3; b and 0x10 != 0 -> 4
                else -> throw MalformedData()
            }
            if (pos + len > limit) throw MalformedData()
            var v = 0L
            for (j in 0 until len) v = (v shl 8) or data[pos + j].u().toLong()
            return v to len
        }

        /**
         * Reads an EBML size VINT of 1–8 bytes and strips the marker bit with `mask - 1`. For
         * example, 0x81 gives length 1 and value 1. A first byte of 0 would mean more than 8
         * bytes, so it is rejected. All value bits set means unknown size, returned as -1.
         */
        fun size(pos: Int, limit: Int): Pair<Long, Int> {
            if (pos >= limit) throw MalformedData()
            val b = data[pos].u()
            if (b == 0) throw MalformedData()
            var len = 1; var mask = 0x80
            while (b and mask == 0) { len++; mask = mask shr 1 }
            if (pos + len > limit) throw MalformedData()
            var v = (b and (mask - 1)).toLong()
            // The first byte starts out as "unknown" when its value bits are all ones (0xFF, or
            // 0x7F after 0x40). Any following byte that is not 0xFF clears the flag.
            var unknown = v == (mask - 1).toLong()
            for (j in 1 until len) {
                val x = data[pos + j].u()
                if (x != 0xFF) unknown = false
                v = (v shl 8) or x.toLong()
            }
            return (if (unknown) -1L else v) to len
        }

        /**
         * Reads a big-endian unsigned integer of 1–8 bytes. At 8 bytes with the top bit set the
         * Long comes out negative, and callers reject a negative scale. The bound here is the
         * whole buffer, because `element` has already checked the element's limit.
         */
        fun uint(pos: Int, len: Long): Long {
            if (len < 1 || len > 8 || pos + len > data.size) throw MalformedData()
            var v = 0L
            for (j in 0 until len.toInt()) v = (v shl 8) or data[pos + j].u().toLong()
            return v
        }

        /**
         * EBML floats are only 4 or 8 bytes, so any other length, including 0, aborts.
         */
        fun readFloat(pos: Int, len: Long): Double = when (len) {
            4L -> Float.fromBits(uint(pos, 4).toInt()).toDouble()
            8L -> Double.fromBits(uint(pos, 8))
            else -> throw MalformedData()
        }

        /**
         * Strings are capped at 64 bytes, trailing NUL padding is dropped, and the rest is decoded
         * as US-ASCII.
         */
        fun string(pos: Int, len: Long): String {
            if (len < 0 || len > 64 || pos + len > data.size) throw MalformedData()
            var e = pos + len.toInt()
            while (e > pos && data[e - 1].toInt() == 0) e--
            return String(data, pos, e - pos, Charsets.US_ASCII)
        }
    }

    /**
     * `data` is the payload offset and `size` is -1 for unknown size.
     */
    private class Element(val id: Long, val data: Int, val size: Long) {
        /**
         * An unknown-size element runs to the enclosing limit. A known size has already been
         * checked to fit, so the `toInt` stays in range.
         */
        fun end(limit: Int): Int = if (size < 0) limit else data + size.toInt()
    }

    /**
     * Reads an ID and a size at `pos`. A known size must end at or before `limit`, while an
     * unknown size is let through for the caller to decide.
     */
    private fun Reader.element(pos: Int, limit: Int): Element {
        count()
        val (id, ifs) = id(pos, limit)
        var p = pos + ifs
        val (size, sfs) = size(p, limit)
        p += sfs
        if (p > limit || (size >= 0 && p + size > limit)) throw MalformedData()
        return Element(id, p, size)
    }

    /**
     * Used wherever the parser needs a definite end. Only Segment (when found) and Cluster
     * children are read without it.
     */
    private fun Reader.known(e: Element): Element { if (e.size < 0) throw MalformedData(); return e }

    /**
     * Checks the EBML magic, then returns the header's DocType (0x4282), with the last one winning
     * if repeated. It returns null if the DocType is absent or anything fails to parse.
     */
    fun docType(b: ByteArray): String? = try {
        if (b.size < 4 || b[0].u() != 0x1A || b[1].u() != 0x45 || b[2].u() != 0xDF || b[3].u() != 0xA3) null
        else {
            val r = Reader(b)
            val head = r.known(r.element(0, b.size))
            if (head.id != 0x1A45DFA3L) null else {
                var p = head.data; val end = head.end(b.size); var dt: String? = null
                while (p < end) {
                    val e = r.known(r.element(p, end))
                    if (e.id == 0x4282L) dt = r.string(e.data, e.size)
                    p = e.end(end)
                }
                dt
            }
        }
    } catch (_: Exception) { null }

    /**
     * The EBML header is walked first, then top-level elements until the Segment. Inside it, Info
     * supplies TimecodeScale and Duration, Tracks supplies TrackEntry children, and Clusters
     * supply block times. Any parse failure gives null.
     */
    fun webmInfo(b: ByteArray): WebmInfo? = try {
        if (b.size < 4 || b[0].u() != 0x1A || b[1].u() != 0x45 || b[2].u() != 0xDF || b[3].u() != 0xA3) null
        else {
            val r = Reader(b)
            val head = r.known(r.element(0, b.size))
            if (head.id != 0x1A45DFA3L) null else {
                var docType = ""
                // `docType` stays empty when the header has no DocType, which `checkWebm` then
                // reports as "magic".
                var p = head.data; var end = head.end(b.size)
                while (p < end) {
                    val e = r.known(r.element(p, end))
                    if (e.id == 0x4282L) docType = r.string(e.data, e.size)
                    p = e.end(end)
                }
                // Segment
                end = b.size
                // Top-level elements before the Segment must have a known size so they can be
                // skipped. The Segment itself may be of unknown size.
                var found: Element? = null
                while (p < end) {
                    val e = r.element(p, end)
                    if (e.id == 0x18538067L) { found = e; break }
                    p = r.known(e).end(end)
                }
                val seg = found ?: throw MalformedData()
                var s0 = seg.data; val seg1 = seg.end(b.size)
                val tracks = ArrayList<Track>()
                // The default scale is 1,000,000 ns per tick, which makes ticks milliseconds. A
                // later TimecodeScale overwrites it.
                var scale = 1_000_000.0; var durMs: Double? = null
                var lastBlockRel: Long? = null; var blocks = 0
                while (s0 < seg1) {
                    // Not forced to a known size here, because only Clusters may have an unknown
                    // size. Every other branch calls `known`.
                    val e = r.element(s0, seg1)
                    s0 = when (e.id) {
                        0x1549A966L -> { // Info
                            val ie = r.known(e); var q = ie.data; val iend = ie.end(seg1)
                            while (q < iend) { val f = r.known(r.element(q, iend)); when (f.id) {
                                // Any repeated TimecodeScale or Duration overwrites the earlier
                                // one. A zero TimecodeScale passes here and is rejected after the
                                // walk.
                                0x2AD7B1L -> scale = r.uint(f.data, f.size).toDouble()
                                0x4489L -> durMs = r.readFloat(f.data, f.size)
                            }; q = f.end(iend)}
                            iend
                        }
                        0x1654AE6BL -> { // Tracks
                            val te = r.known(e); var q = te.data; val tend = te.end(seg1)
                            while (q < tend) { val f = r.known(r.element(q, tend)); if (f.id == 0xAEL) tracks.add(tr(r, f)); q = f.end(tend)}
                            tend
                        }
                        0x1F43B675L -> { // Cluster
                            // The cluster Timecode applies to the blocks after it. Blocks before
                            // any Timecode use 0.
                            var ts = 0L
                            // For an unknown size, `cend` is the Segment end, and the walk stops
                            // early at the next level-1 ID.
                            val unknown = e.size < 0; var q = e.data; val cend = e.end(seg1)
                            while (q < cend) {
                                // an unknown-size cluster ends at the next top-level element
                                if (unknown && LEVEL1.contains(r.id(q, cend).first)) break
                                val f = r.known(r.element(q, cend))
                                val rel = when (f.id) {
                                    0xE7L -> { ts = r.uint(f.data, f.size); null }
                                    0xA3L -> blockRel(r, f.data, f.end(cend))
                                    0xA0L -> { var g = f.data; val fend = f.end(cend)
                                        while (g < fend) { val h = r.known(r.element(g, fend)); if (h.id == 0xA1L) {
                                            // Blocks inside a BlockGroup are timed and counted
                                            // here. The branch yields null, so the SimpleBlock
                                            // step below does not count them again.
                                            val ms = ts + blockRel(r, h.data, h.end(fend))
                                            if (lastBlockRel == null || ms > lastBlockRel) lastBlockRel = ms; blocks++
                                        }; g = h.end(fend) }
                                        null
                                    }
                                    else -> null
                                }
                                // Block time = cluster timecode + signed relative time. For
                                // example, ts 1000 and rel -10 give 990. Only the maximum is kept,
                                // and each block adds one to `blocks`.
                                if (rel != null) { val ms = ts + rel; if (lastBlockRel == null || ms > lastBlockRel) lastBlockRel = ms; blocks++ }
                                q = f.end(cend)
                            }
                            // For an unknown-size cluster `q` sits on the next top-level element,
                            // so the Segment walk resumes there.
                            q
                        }
                        else -> r.known(e).end(seg1)
                    }
                }
                // A zero scale gives null. The durations below are ticks times scale divided by
                // 1e6, so 4000 ticks at scale 500,000 make 2000 ms.
                if (scale <= 0) null
                else WebmInfo(docType, tracks,
                              when {
                                  durMs == null -> 0.0
                                  // NaN or infinite durations become +infinity, which
                                  // `checkWebm`'s 5000 ms limit then refuses. Zero or negative
                                  // values become 0.
                                  !durMs.isFinite() -> Double.POSITIVE_INFINITY
                                  durMs > 0 -> durMs * scale / 1e6
                                  else -> 0.0
                              },
                              (lastBlockRel?.toDouble() ?: 0.0) * scale / 1e6,
                              blocks)
            }
        }
    } catch (_: Exception) { null }

    /**
     * Skips the block's track-number VINT and returns the signed big-endian 16-bit relative
     * timecode. Three bytes (the timecode plus flags) must remain. For example, bytes FF F6 give
     * -10.
     */
    private fun blockRel(r: Reader, start: Int, end: Int): Long {
        val (_, ln) = r.size(start, end); var p = start + ln
        if (p + 3 > end) throw MalformedData()
        return ((r.data[p].toInt() shl 8) or r.data[p + 1].u()).toShort().toLong()
    }

    // ── Frame extraction ────────────────────────────────────────────────────
    const val FRAMES_MAX = 600

    // Element budget shared by all WebM parsing.
    const val MAX_ELEMENTS = 100_000

    /**
     * `timeMs` is the scaled block time and `data` is a copy of the block payload after the flags
     * byte.
     */
    class Frame(val timeMs: Long, val key: Boolean, val data: ByteArray)

    /**
     * Frames are only produced for files `checkWebm` accepts. Any refused block makes the whole
     * result null.
     */
    fun webmFrames(b: ByteArray): List<Frame>? = try {
        if (checkWebm(b) != null) null else parseFrames(b)
    } catch (_: Exception) { null }

    /**
     * Walks the file again, like `webmInfo`, but in integer arithmetic, emitting one frame per
     * block of the last TrackEntry's track.
     */
    private fun parseFrames(b: ByteArray): List<Frame>? {
        val r = Reader(b)
        val head = r.known(r.element(0, b.size))
        // Starts right after the EBML header, whose validity `checkWebm` has already established.
        var p = head.end(b.size); var seg: Element? = null
        while (p < b.size) {
            val e = r.element(p, b.size)
            if (e.id == 0x18538067L) { seg = e; break }
            p = r.known(e).end(b.size)
        }
        val s = seg ?: return null
        val s1 = s.end(b.size)
        // `vtrack` stays -1 until a Tracks element has been read.
        var scale = 1_000_000L; var vtrack = -1L
        var lastMs = -1L
        val out = ArrayList<Frame>()
        // Returns false, which makes the caller return null, for a block of another track, a short
        // block, lacing, a negative time, a time earlier than the previous frame, a first frame
        // that is not a keyframe, or a frame past FRAMES_MAX.
        fun add(bs: Int, be: Int, base: Long, kflag: Boolean?): Boolean {
            val (t, tl) = r.size(bs, be)
            if (t != vtrack || bs + tl + 3 > be) return false
            var q = bs + tl
            val rel = ((r.data[q].toInt() shl 8) or r.data[q+1].u()).toShort().toLong(); q += 2
            if (r.data[q].u() and 0x06 != 0) return false // lacing not supported
            q++
            if (q >= be) return false
            // For a SimpleBlock the keyframe bit is 0x80 of the flags byte. For a BlockGroup the
            // caller passes whether a ReferenceBlock was absent.
            val key = kflag ?: (r.data[q - 1].u() and 0x80 != 0)
            val ms = base + rel
            if (ms < 0) return false
            // Integer scaling truncates. For example, 330 ticks at scale 100,000 gives 33 ms.
            // Equal consecutive times are allowed.
            val tms = ms * scale / 1_000_000L
            if (tms < lastMs) return false
            if (out.isEmpty() && !key) return false
            if (out.size >= FRAMES_MAX) return false
            lastMs = tms
            out.add(Frame(tms, key, b.copyOfRange(q, be)))
            return true
        }
        var cp = s.data
        while (cp < s1) {
            val c = r.element(cp, s1)
            when (c.id) {
                0x1549A966L -> { // Info
                    val ie = r.known(c); var q = ie.data; val iend = ie.end(s1)
                    while (q < iend) { val f = r.known(r.element(q, iend)); if (f.id == 0x2AD7B1L) scale = r.uint(f.data, f.size); q = f.end(iend)}
                    // A zero or negative scale, including an 8-byte value that came out negative,
                    // rejects the file.
                    if (scale <= 0) return null
                    cp = iend
                }
                0x1654AE6BL -> { // Tracks
                    val te = r.known(c); var q = te.data; val tend = te.end(s1)
                    // If several TrackEntries exist, the last one's number wins.
                    while (q < tend) { val f = r.known(r.element(q, tend)); if (f.id == 0xAEL) vtrack = tr(r, f).number; q = f.end(tend)}
                    cp = tend
                }
                0x1F43B675L -> { // Cluster
                    // A Cluster seen before any Tracks rejects the file.
                    if (vtrack < 0) return null
                    var clusterT = 0L
                    val unknown = c.size < 0; val cend = c.end(s1); var q = c.data
                    while (q < cend) {
                        // an unknown-size cluster ends at the next top-level element
                        if (unknown && LEVEL1.contains(r.id(q, cend).first)) break
                        val f = r.known(r.element(q, cend))
                        when (f.id) {
                            0xE7L -> clusterT = r.uint(f.data, f.size)
                            0xA3L -> if (!add(f.data, f.end(cend), clusterT, null)) return null
                            0xA0L -> { var g = f.data; val fend = f.end(cend)
                                var bd: Element? = null; var ref = false
                                while (g < fend) { val h = r.known(r.element(g, fend)); when (h.id) {
                                    // A BlockGroup may hold only one Block. A ReferenceBlock
                                    // (0xFB) marks it as not a keyframe.
                                    0xA1L -> if (bd != null) return null else bd = h
                                    0xFBL -> ref = true
                                }; g = h.end(fend) }
                                if (bd == null || !add(bd.data, bd.end(fend), clusterT, !ref)) return null
                            }
                        }
                        q = f.end(cend)
                    }
                    // Resumes the Segment walk where the cluster stopped, which matters for
                    // unknown-size clusters.
                    cp = q
                }
                else -> cp = r.known(c).end(s1)
            }
        }
        // A Segment with no frames gives null rather than an empty list.
        return if (out.isEmpty()) null else out
    }

    /**
     * Reads TrackNumber, TrackType and CodecID, plus PixelWidth and PixelHeight from the Video
     * child. A later duplicate overwrites an earlier one.
     */
    private fun tr(r: Reader, t: Element): Track {
        val e = t.end(r.data.size); var p = t.data
        var num = 0L; var type = 0L; var codec: String? = null; var w = 0L; var h = 0L
        while (p < e) {
            val x = r.known(r.element(p, e))
            when (x.id) {
                0xD7L -> num = r.uint(x.data, x.size)
                0x83L -> type = r.uint(x.data, x.size)
                0x86L -> codec = r.string(x.data, x.size)
                0xE0L -> { val te = r.known(x); var q = te.data; val tend = te.end(e)
                    while (q < tend) { val y = r.known(r.element(q, tend)); when (y.id) {
                        0xB0L -> w = r.uint(y.data, y.size)
                        0xBAL -> h = r.uint(y.data, y.size)
                    }; q = y.end(tend)}
                }
            }
            p = x.end(e)
        }
        return Track(num, type, codec, w, h)
    }

    /**
     * The checks run in a fixed order, so the first failure decides the reason: "magic", "webm",
     * "audio", "codec", "dims" or "duration". Any audio track (type 2) is reported before the
     * single-video-track (type 1) rule.
     */
    fun checkWebm(b: ByteArray): String? {
        if (b.size < 4 || b[0].u() != 0x1A || b[1].u() != 0x45 || b[2].u() != 0xDF || b[3].u() != 0xA3) return "magic"
        val i = webmInfo(b) ?: return "webm"
        if (i.docType != "webm") return "magic"
        if (i.tracks.any { it.type == 2L }) return "audio"
        if (i.tracks.size != 1 || i.tracks[0].type != 1L) return "webm"
        val v = i.tracks[0]
        if (v.codec != "V_VP8") return "codec"
        if (v.width !in 1..640 || v.height !in 1..640) return "dims"
        // A file with no blocks is rejected even when every header check passes.
        if (i.blocks == 0) return "webm"
        // The limit is inclusive, so exactly 5000 ms passes and 5000.1 ms fails.
        if (i.durationMs > 5000) return "duration"
        return null
    }

    /**
     * Reads a signed byte as its unsigned 0..255 value, so 0xFF compares as 255 rather than -1.
     */
    private fun Byte.u(): Int = toInt() and 0xFF
}
