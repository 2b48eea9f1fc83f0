package com.syrodex.app.ui.globe

/** A level's dots, already projected and split into 8 buckets by their projected z. */
class PointBuckets {
    /** Pixel dot radius. */
    var radiusDp = 0.0
        private set

    /** Splat coords interleaved as x,y per bucket. */
    val pts = Array(8) { FloatArray(0) }

    /** Used float length of each [pts] bucket. */
    val counts = IntArray(8)

    /** Multiplier for every splat alpha, for the cross-fade. */
    var alphaMul = 1.0
        private set

    /** Number of projected points that were binned. */
    var total = 0
        private set

    private val perBucket = IntArray(8)

    /** Reset to empty with a neutral alpha (nothing painted). */
    fun clear() {
        counts.fill(0)
        total = 0
        alphaMul = 1.0
    }

    /** Re-fill from [xyz], reusing the bucket arrays. */
    fun fill(
        xyz: FloatArray,
        view: GView,
        w: Double,
        h: Double,
        spacingPx: Double,
        scale: Float,
        alpha: Double,
        scratch: FloatArray,
    ) {
        radiusDp = GlobeCore.dotRadius(spacingPx)
        val d = radiusDp
        alphaMul = alpha
        val n = GlobeCore.projectPoints(xyz, view, w, h, d, scratch)
        total = n
        perBucket.fill(0)
        // The first pass counts points per bucket so each array can be sized before any write.
        for (k in 0 until n) perBucket[GlobeArt.bucketOf(scratch[k * 3 + 2].toDouble())]++
        for (b in 0 until 8) {
            val need = perBucket[b] * 2
            // Grows to the larger of the need and 1.5x the current size: size 100 with need 120
            // gives 150.
            if (pts[b].size < need) pts[b] = FloatArray(maxOf(need, pts[b].size + pts[b].size / 2))
            // Counts restart at zero and serve as write cursors in the loop below.
            counts[b] = 0
        }
        for (k in 0 until n) {
            val z = scratch[k * 3 + 2]
            val b = GlobeArt.bucketOf(z.toDouble())
            val buf = pts[b]
            var c = counts[b]
            // Only x and y are scaled and stored; z is used only to pick the bucket.
            buf[c++] = scratch[k * 3] * scale
            buf[c++] = scratch[k * 3 + 1] * scale
            counts[b] = c
        }
    }
}
