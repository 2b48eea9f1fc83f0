package com.syrodex.app.profile.sandbox

/**
 * The decode/encode engine the sanitizer drives. [AndroidImageCodec] is the Android implementation;
 * the interface lets [ImageSanitizer] run against any other engine that supplies the same operations.
 */
interface ImageCodec {
    /**
     * mime is null when the decoder reports no type.
     */
    class Bounds(val width: Int, val height: Int, val mime: String?)

    /** An opaque decoded image (the Android engine wraps a `Bitmap`). */
    interface Img {
        /**
         * These are the decoded pixel dimensions, which are smaller than Bounds when sampled.
         */
        val width: Int
        val height: Int
    }

    /** Decode only the bounds. null on failure. */
    fun bounds(data: ByteArray): Bounds?

    /** Decode the pixels at the given [sample] size. null on failure. */
    fun decode(data: ByteArray, sample: Int): Img?

    /** EXIF orientation read from the JPEG's EXIF segment, defaulting to 1. */
    fun orientation(data: ByteArray): Int

    /** Square [img] to a [side]px JPEG of at most [max] bytes. null on failure. */
    fun squareJpeg(img: Img, side: Int, max: Int): ByteArray?

    /** Fit [img] inside a [maxSide]px box, rotate/flip by [orientation], bounded by [max] bytes. null on failure. */
    fun previewJpeg(img: Img, maxSide: Int, orientation: Int, max: Int): ByteArray?

    fun release(img: Img)
}
