/*
 * Holds zoom and pan of a source image under a circular view mask and turns them into a square
 * crop in source pixels; gesture and cropSquare both go through clamped, so the mask stays
 * covered.
 */
package com.syrodex.app.profile

data class ProfileCrop(
    val srcW: Float, val srcH: Float,
    val viewW: Float, val viewH: Float,
    val zoom: Float = 1f,   // multiplier over fit; >= 1
    val dx: Float = 0f,     // on-screen pixel offset from view centre
    val dy: Float = 0f,
) {
    companion object {
        const val MAX_ZOOM = 4f
        const val MASK_RATIO = 0.8f // mask diameter = 80% of smaller view dim
    }
    val diameter: Float get() = minOf(viewW, viewH) * MASK_RATIO
    /**
     * Fit scale: the shorter source side spans the mask; e.g. view 500x400, source 1000x800 gives
     * diameter 320, base 0.4.
     */
    val baseScale: Float get() = diameter / minOf(srcW, srcH)
    val scale: Float get() = baseScale * zoom
    val shownW: Float get() = srcW * scale
    val shownH: Float get() = srcH * scale

    fun clamped(): ProfileCrop {
        val z = zoom.coerceIn(1f, MAX_ZOOM)
        val s = baseScale * z
        // Largest offset keeping image edges outside the mask; zero when the scaled image fits
        // inside it.
        val mx = maxOf(0f, (srcW * s - diameter) / 2f)
        val my = maxOf(0f, (srcH * s - diameter) / 2f)
        return copy(zoom = z, dx = dx.coerceIn(-mx, mx), dy = dy.coerceIn(-my, my))
    }

    fun gesture(panX: Float, panY: Float, factor: Float,
                cx: Float = viewW / 2f, cy: Float = viewH / 2f): ProfileCrop {
        val nz = (zoom * factor).coerceIn(1f, MAX_ZOOM)
        val r = nz / zoom
        val imgCx = viewW / 2f + dx
        val imgCy = viewH / 2f + dy
        // Scales the image centre about the focal point, keeping the content under it fixed.
        val nimgCx = cx + (imgCx - cx) * r
        val nimgCy = cy + (imgCy - cy) * r
        return copy(zoom = nz, dx = nimgCx + panX - viewW / 2f,
            dy = nimgCy + panY - viewH / 2f).clamped()
    }

    fun cropSquare(): Triple<Float, Float, Float> {
        val c = clamped()
        val size = c.diameter / c.scale
        // Maps the mask's left edge from view space back to source pixels.
        val left = srcW / 2f + (-c.diameter / 2f - c.dx) / c.scale
        val top = srcH / 2f + (-c.diameter / 2f - c.dy) / c.scale
        val cl = left.coerceIn(0f, maxOf(0f, srcW - size))
        val ct = top.coerceIn(0f, maxOf(0f, srcH - size))
        return Triple(cl, ct, minOf(size, minOf(srcW, srcH)))
    }

    fun cropNormalized(): FloatArray {
        val (l, t, s) = cropSquare()
        return floatArrayOf(l / srcW, t / srcH, s / srcW, s / srcH)
    }
}
