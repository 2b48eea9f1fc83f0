/*
 * Produces square JPEG thumbnails: square draws a crop region scaled onto a fixed-size black
 * canvas, and compress then lowers JPEG quality step by step until the encoding fits a byte limit.
 */
package com.syrodex.app.profile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import java.io.ByteArrayOutputStream

object ProfileImages {
    val QUALITIES = intArrayOf(85, 80, 75, 70, 65, 60, 55, 50)

    // compress JPEG-encodes at the first quality that fits under max bytes, or null.
    fun compress(bmp: Bitmap, max: Int): ByteArray? {
        for (q in QUALITIES) {
            val out = ByteArrayOutputStream()
            // An encoder failure ends the search with null instead of trying lower qualities.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, q, out)) return null
            val b = out.toByteArray()
            if (b.size <= max) return b
        }
        return null
    }

    // square renders the crop rect (or the centered square) at side x side ARGB_8888.
    fun square(src: Bitmap, crop: RectF? = null, side: Int = 320): Bitmap {
        // Default is the largest centred square.
        val r = crop ?: run {
            val s = minOf(src.width, src.height).toFloat()
            RectF((src.width - s) / 2f, (src.height - s) / 2f,
                (src.width + s) / 2f, (src.height + s) / 2f)
        }
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)
        val m = Matrix()
        // FILL scales each axis separately, so a non-square crop is stretched rather than
        // letterboxed.
        m.setRectToRect(r, RectF(0f, 0f, side.toFloat(), side.toFloat()),
            Matrix.ScaleToFit.FILL)
        canvas.drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return out
    }
}
