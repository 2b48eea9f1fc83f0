package com.syrodex.app.profile

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Recadrage d'un plan YUV : conversion des coordonnées orientées (après rotation) en
 * coordonnées codées, et échantillonnage d'une zone de recadrage en raster `outW`x`outH`
 * avec un sur-échantillonnage moyenné de 1 à 3 points par axe.
 */
internal object YuvCrop {
    /** Point normalisé (coordonnées orientées, 0..1) vers coordonnées codées. */
    fun toCoded(x: Double, y: Double, rotation: Int): Pair<Double, Double> =
        when (((rotation % 360) + 360) % 360) {
            // At 90, the oriented point (0.25, 0) maps to the coded point (0, 0.75).
            90 -> y to (1.0 - x)
            180 -> (1.0 - x) to (1.0 - y)
            270 -> (1.0 - y) to x
            else -> x to y
        }

    /** Plan YUV : tampon brut, pas de ligne, pas de pixel. */
    class Plane(val data: ByteArray, val rowStride: Int, val pixelStride: Int)

    /** Remplit `out` (`outW`x`outH`) à partir de la zone `crop` (x, y, largeur, hauteur
     * normalisées dans l'image orientée) du rectangle (`x0`, `y0`, `w`, `h`) de `src`. */
    fun sample(
        src: Plane, x0: Int, y0: Int, w: Int, h: Int, rotation: Int,
        crop: FloatArray, out: ByteArray, outW: Int, outH: Int
    ) {
        require(crop.size == 4 && w > 0 && h > 0 && out.size >= outW * outH)
        /**
         * Negative angles are normalized too, so -90 becomes 270. Angles that are not multiples of
         * 90 are treated as no rotation.
         */
        val r = ((rotation % 360) + 360) % 360
        val swap = r == 90 || r == 270
        /**
         * Size of the oriented image, since 90 and 270 swap width and height.
         */
        val rotW = if (swap) h else w
        val rotH = if (swap) w else h
        /**
         * Source pixels per output pixel. A crop width of 0.5 over 1280 into 320 gives 2.0, so 2x2
         * samples.
         */
        val scx = crop[2] * rotW / outW
        val scy = crop[3] * rotH / outH
        // Nombre de points par axe selon le facteur de réduction, borné à 1..3.
        val supers = max(scx, scy).roundToInt().coerceIn(1, 3)
        val px = src.pixelStride
        val rs = src.rowStride
        val data = src.data
        val xMax = x0 + w - 1
        val yMax = y0 + h - 1
        for (oy in 0 until outH) for (ox in 0 until outW) {
            var sum = 0
            for (sy in 0 until supers) {
                // +0.5 : centre du sous-pixel.
                val ny = crop[1] + (oy + (sy + 0.5) / supers) / outH * crop[3]
                for (sx in 0 until supers) {
                    val nx = crop[0] + (ox + (sx + 0.5) / supers) / outW * crop[2]
                    // Coordonnées orientées vers coordonnées codées, même convention que toCoded.
                    val (fx, fy) = when (r) {
                        90 -> ny to 1.0 - nx
                        270 -> 1.0 - ny to nx
                        180 -> 1.0 - nx to 1.0 - ny
                        else -> nx to ny
                    }
                    // Bornage au rectangle source ; un décalage hors tampon compte pour 0.
                    val ix = (x0 + (fx * w).toInt()).coerceIn(x0, xMax)
                    val iy = (y0 + (fy * h).toInt()).coerceIn(y0, yMax)
                    // pixelStride lets interleaved planes be read in place.
                    val off = iy * rs + ix * px
                    if (off in data.indices) sum += data[off].toInt() and 0xFF
                }
            }
            // Integer mean of supers² samples, truncated, so it never exceeds 255.
            out[oy * outW + ox] = (sum / (supers * supers)).toByte()
        }
    }
}
