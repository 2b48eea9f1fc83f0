/*
 * Holds an editor result: a crop array, millisecond start, length and cover times defaulting to
 * zero, and an optional cover bitmap.
 */
package com.syrodex.app.ui.profile

import android.graphics.Bitmap

class EditorResult(
    crop: FloatArray,
    startMs: Long = 0L,
    lengthMs: Long = 0L,
    coverMs: Long = 0L,
    cover: Bitmap? = null,
) {
  val crop: FloatArray = crop

  val startMs: Long = startMs

  val lengthMs: Long = lengthMs

  val coverMs: Long = coverMs

  val cover: Bitmap? = cover
}
