/*
 * Decodes image bytes with BitmapFactory, reads the EXIF orientation of JPEG input and re-encodes
 * pixels as JPEG, turning any thrown error into null or a normal orientation. Decoded bitmaps
 * travel as BImg handles, and squareJpeg, previewJpeg and release cast back to BImg, so they
 * accept only images made by this codec's decode. The encoders do not recycle the source bitmap,
 * so callers pair each decode with release.
 */
package com.syrodex.app.profile.sandbox

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import com.syrodex.app.profile.ProfileImages
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Android-engine [ImageCodec]. Pure: no context, file or network access — it only decodes the bytes it
 * is handed and re-encodes pixels to a fresh JPEG. Everything is wrapped so a hostile image that trips
 * an exception yields null, which the callers treat as a sanitizer failure.
 */
class AndroidImageCodec : ImageCodec {

    /**
     * Width and height are read live from the wrapped bitmap.
     */
    private class BImg(val bmp: Bitmap) : ImageCodec.Img {
        override val width: Int get() = bmp.width
        override val height: Int get() = bmp.height
    }

    override fun bounds(data: ByteArray): ImageCodec.Bounds? = try {
        // With inJustDecodeBounds no pixels are allocated, and only outWidth, outHeight and
        // outMimeType are filled. A non-positive size means the header could not be read.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)
        if (o.outWidth > 0 && o.outHeight > 0) ImageCodec.Bounds(o.outWidth, o.outHeight, o.outMimeType) else null
    } catch (_: Throwable) {
        null
    }

    override fun decode(data: ByteArray, sample: Int): ImageCodec.Img? = try {
        val o = BitmapFactory.Options().apply {
            // A sample below 1 is clamped to 1. Turning inScaled off means the output size depends
            // only on the sample, not on display density.
            inSampleSize = sample.coerceAtLeast(1)
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)?.let { BImg(it) }
    } catch (_: Throwable) {
        null
    }

    override fun orientation(data: ByteArray): Int = try {
        // Only input starting with the JPEG SOI marker is handed to ExifInterface; anything else is
        // reported as ORIENTATION_NORMAL.
        if (data.size >= 3 && (data[0].toInt() and 0xff) == 0xff && (data[1].toInt() and 0xff) == 0xd8) {
            val exif = ExifInterface(ByteArrayInputStream(data))
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } else {
            ExifInterface.ORIENTATION_NORMAL
        }
    } catch (_: Throwable) {
        ExifInterface.ORIENTATION_NORMAL
    }

    override fun squareJpeg(img: ImageCodec.Img, side: Int, max: Int): ByteArray? = try {
        val square = ProfileImages.square((img as BImg).bmp, null, side)
        val bytes = ProfileImages.compress(square, max)
        square.recycle()
        bytes
    } catch (_: Throwable) {
        null
    }

    override fun previewJpeg(img: ImageCodec.Img, maxSide: Int, orientation: Int, max: Int): ByteArray? = try {
        val src = (img as BImg).bmp
        // Ratio 1 or more never upscales. For example, 4000x3000 with maxSide 2048 gives a ratio
        // of 1.953125, so w=2048 and h=1536. max(1, …) keeps very thin images at least one pixel
        // wide.
        val ratio = max(1.0, max(src.width, src.height).toDouble() / maxSide)
        val w = max(1, (src.width / ratio).toInt())
        val h = max(1, (src.height / ratio).toInt())

        // Swap the output bounds for the 90/270-degree EXIF orientations, then draw the upright frame
        // with the composed matrix: rect-to-rect scale + the orientation transform.
        val swap = orientation in 5..8
        val ow = if (swap) h else w
        val oh = if (swap) w else h

        val out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)

        // The rect-to-rect matrix does the scaling first. Each post step then flips or rotates the
        // result, and the translate moves the frame back into positive coordinates.
        val m = Matrix()
        m.setRectToRect(
            RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()),
            RectF(0f, 0f, w.toFloat(), h.toFloat()),
            Matrix.ScaleToFit.FILL,
        )
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                m.postScale(-1f, 1f)
                m.postTranslate(w.toFloat(), 0f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                m.postRotate(180f)
                m.postTranslate(w.toFloat(), h.toFloat())
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                m.postScale(1f, -1f)
                m.postTranslate(0f, h.toFloat())
            }
            // Rotating 90 maps (x,y) to (-y,x), and the x-flip then gives (y,x). That is already
            // inside the swapped ow×oh frame, so no translate is needed.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.postRotate(90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                // After the rotation, x spans [-h,0]. Translating by h moves it to [0,h], which
                // matches ow=h.
                m.postRotate(90f)
                m.postTranslate(h.toFloat(), 0f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.postRotate(270f)
                m.postScale(-1f, 1f)
                m.postTranslate(h.toFloat(), w.toFloat())
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                m.postRotate(270f)
                m.postTranslate(0f, w.toFloat())
            }
            else -> Unit
        }
        canvas.drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        // Encode, lowering quality only if a dense image would overflow the output cap.
        var bytes: ByteArray? = null
        // If compress fails, the loop stops and the result is null. If quality 60 still exceeds
        // max, bytes also stays null.
        for (q in intArrayOf(90, 85, 80, 70, 60)) {
            val baos = ByteArrayOutputStream()
            if (!out.compress(Bitmap.CompressFormat.JPEG, q, baos)) break
            if (baos.size() <= max) {
                bytes = baos.toByteArray()
                break
            }
        }
        // Only the output bitmap is recycled here. The source stays alive until release is called.
        out.recycle()
        bytes
    } catch (_: Throwable) {
        null
    }

    /**
     * Errors are swallowed, including an Img that is not a BImg.
     */
    override fun release(img: ImageCodec.Img) {
        try {
            (img as BImg).bmp.recycle()
        } catch (_: Throwable) {
        }
    }
}
