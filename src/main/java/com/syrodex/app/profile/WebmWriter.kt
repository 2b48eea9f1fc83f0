package com.syrodex.app.profile

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Muxeur WebM minimal : une seule piste vidéo VP8 (`V_VP8`), une image par SimpleBlock.
 * Le fichier produit contient l'en-tête EBML, puis un Segment avec Info (dont `Duration`),
 * Tracks, les Clusters et un index de Cues (une entrée par cluster).
 *
 * Un nouveau cluster commence à chaque image clé, ou quand l'écart de temps relatif
 * dépasserait ce que tient le champ 16 bits signé d'un SimpleBlock.
 */
internal class WebmWriter(private val width: Int, private val height: Int) {
    /**
     * One encoded VP8 frame, with its timestamp in ms and whether it is a key frame.
     */
    private class Frame(val data: ByteArray, val ptsMs: Long, val key: Boolean)

    private val frames = ArrayList<Frame>()
    /**
     * Running total of frame data sizes only, exposed as payloadBytes. Container overhead is not
     * counted.
     */
    private var bytes = 0

    val frameCount: Int get() = frames.size
    val payloadBytes: Int get() = bytes

    /** Ajoute une image VP8 ; la première doit être une image clé et les horodatages
     * ne doivent pas décroître. */
    fun add(data: ByteArray, ptsMs: Long, key: Boolean) {
        require(ptsMs >= 0L) { "horodatage négatif" }
        // Timestamps must not decrease, so an offset from a cluster's start time is never
        // negative.
        require(frames.isEmpty() || ptsMs >= frames.last().ptsMs) { "horodatages non croissants" }
        // This makes the first cluster always start on a key frame.
        require(frames.isNotEmpty() || key) { "la première image doit être une image clé" }
        frames.add(Frame(data, ptsMs, key))
        bytes += data.size
    }

    /** Durée en ms : horodatage de la dernière image plus la durée moyenne d'une image. */
    fun durationMs(): Double {
        if (frames.isEmpty()) return 0.0
        val last = frames.last().ptsMs.toDouble()
        // Interval is last / (size - 1). For example, 4 frames ending at 300 ms give 300 + 100 =
        // 400 ms. A single frame gives just its own timestamp.
        val fallback = if (frames.size > 1) last / (frames.size - 1) else 0.0
        return last + fallback
    }

    /**
     * Builds the whole file in memory, so every element size is known when it is written. Needs at
     * least one frame. durationOverrideMs, when given, replaces durationMs().
     */
    @Throws(IOException::class)
    fun finish(durationOverrideMs: Double? = null): ByteArray {
        require(frames.isNotEmpty()) { "aucune image" }
        // Info.
        val info = ebmlElement(0x1549A966L, concatParts(
            ebmlElement(0x2AD7B1L, uint(1_000_000L)),
            ebmlElement(0x4489L, float64(durationOverrideMs ?: durationMs())),
            ebmlElement(0x4D80L, ascii("Vidora")),
            ebmlElement(0x5741L, ascii("Vidora"))
        ))
        // Tracks.
        val tracks = ebmlElement(0x1654AE6BL, ebmlElement(0xAEL, concatParts(
            ebmlElement(0xD7L, uint(1L)),
            ebmlElement(0x73C5L, uint(1L)),
            ebmlElement(0x9CL, uint(0L)),
            ebmlElement(0x83L, uint(1L)),
            ebmlElement(0x86L, ascii("V_VP8")),
            ebmlElement(0xE0L, concatParts(
                ebmlElement(0xB0L, uint(width.toLong())), ebmlElement(0xBAL, uint(height.toLong()))))
        )))
        // Clusters : un par image clé, ou quand l'écart relatif dépasse 32767 ms.
        val clusters = ByteArrayOutputStream()
        val cueEntries = ArrayList<Pair<Long, Long>>() // (temps du cluster en ms, position relative au début des données du Segment)
        // Cue positions are relative to the start of the Segment data, where Info and Tracks come
        // before the first cluster.
        var base = info.size.toLong() + tracks.size
        var i = 0
        while (i < frames.size) {
            val clusterStart = frames[i].ptsMs
            val blocks = ByteArrayOutputStream()
            blocks.write(ebmlElement(0xE7L, uint(clusterStart)))
            var j = i
            // The first frame of a cluster is always taken. A later key frame, or an offset above
            // 32767, closes the cluster, because the block offset is a signed 16-bit field.
            while (j < frames.size && (j == i || !frames[j].key) &&
                frames[j].ptsMs - clusterStart <= 32767
            ) {
                val f = frames[j]
                val rel = (f.ptsMs - clusterStart).toInt()
                val block = ByteArray(4 + f.data.size)
                // Track number 1 as a one-byte vint, matching the track entry's number.
                block[0] = 0x81.toByte()
                // Offset from the cluster time, big-endian. The loop condition keeps it within
                // 0..32767.
                block[1] = (rel shr 8).toByte()
                block[2] = rel.toByte()
                // Flags byte, where the high bit marks a key frame.
                block[3] = if (f.key) 0x80.toByte() else 0.toByte()
                f.data.copyInto(block, 4)
                blocks.write(ebmlElement(0xA3L, block))
                j++
            }
            val payload = blocks.toByteArray()
            // Recorded before the cluster is written, so the position points at this cluster's ID.
            cueEntries.add(clusterStart to (base + clusters.size()))
            clusters.write(ebmlElement(0x1F43B675L, payload))
            i = j
        }
        // Cues placés après les clusters : une entrée (piste 1) par cluster.
        val cues = ebmlElement(0x1C53BB6BL, cueEntries.map { (time, position) ->
            ebmlElement(0xBBL, concatParts(
                ebmlElement(0xB3L, uint(time)),
                ebmlElement(0xB7L, concatParts(
                    ebmlElement(0xF7L, uint(1L)), ebmlElement(0xF1L, uint(position)))))
            )
        }.let { concatParts(*it.toTypedArray()) })
        val segment = ebmlElement(0x18538067L, concatParts(info, tracks, clusters.toByteArray(), cues))
        val header = ebmlElement(0x1A45DFA3L, concatParts(
            ebmlElement(0x4286L, uint(1L)),
            ebmlElement(0x42F7L, uint(1L)),
            ebmlElement(0x42F2L, uint(4L)),
            ebmlElement(0x42F3L, uint(8L)),
            ebmlElement(0x4282L, ascii("webm")),
            ebmlElement(0x4287L, uint(2L)),
            ebmlElement(0x4285L, uint(2L))
        ))
        return concatParts(header, segment)
    }

    companion object {
        private fun idBytes(id: Long): ByteArray {
            val n = when {
                id > 0xFFFFFF -> 4
                id > 0xFFFF -> 3
                id > 0xFF -> 2
                else -> 1
            }
            val out = ByteArray(n)
            // IDs already carry their own length marker, so they are written raw with the byte
            // count taken from their magnitude. For example, 0xA3 gives 1 byte and 0x4489 gives 2.
            for (k in 0 until n) out[k] = (id shr (8 * (n - 1 - k))).toByte()
            return out
        }

        /** Taille EBML : vint minimal (1 à 8 octets), la valeur « tout à un » étant réservée. */
        internal fun sizeBytes(size: Long): ByteArray {
            var n = 1
            // Grows while size would reach the reserved all-ones value for n bytes. 126 fits in
            // one byte (0xFE), while 127 needs two (0x40 0x7F).
            while (n < 8 && size >= (1L shl (7 * n)) - 1) n++
            val out = ByteArray(n)
            var v = size
            for (k in n - 1 downTo 0) {
                out[k] = v.toByte(); v = v shr 8
            }
            // Length marker: one bit, n - 1 places below the top bit of the first byte.
            out[0] = (out[0].toInt() or (0x80 shr (n - 1))).toByte()
            return out
        }

        private fun ebmlElement(id: Long, data: ByteArray): ByteArray =
            concatParts(idBytes(id), sizeBytes(data.size.toLong()), data)

        /** Entier non signé big-endian sur le minimum d'octets (au moins un). */
        private fun uint(value: Long): ByteArray {
            var n = 1
            // Uses ushr, so a negative value takes all 8 bytes. 1_000_000 becomes 0F 42 40.
            while (n < 8 && (value ushr (8 * n)) != 0L) n++
            val out = ByteArray(n)
            for (k in 0 until n) out[k] = (value shr (8 * (n - 1 - k))).toByte()
            return out
        }

        private fun float64(value: Double): ByteArray {
            val bits = value.toBits()
            val out = ByteArray(8)
            // Raw IEEE 754 bits, big-endian, always 8 bytes.
            for (k in 0 until 8) out[k] = (bits shr (8 * (7 - k))).toByte()
            return out
        }

        private fun ascii(text: String): ByteArray = text.toByteArray(Charsets.US_ASCII)

        private fun concatParts(vararg parts: ByteArray): ByteArray {
            val out = ByteArray(parts.sumOf { it.size })
            var o = 0
            for (part in parts) {
                part.copyInto(out, o)
                o += part.size
            }
            return out
        }
    }
}
