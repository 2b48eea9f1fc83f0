/*
 * Crops the chosen cover frame to a square, then compresses it to a poster JPEG within POSTER_MAX.
 */
package com.syrodex.app.ui.profile

import android.graphics.Bitmap
import android.graphics.RectF
import com.syrodex.app.profile.ProfileImages
import com.syrodex.app.profile.ProfileProto

/** Poster carré de l'image de couverture — crop d'abord, puis compression. */
internal fun videoFlowPoster(result: EditorResult, frame: Bitmap): ByteArray? {
    val crop = result.crop
    // Crop holds fractions (left, top, width, height). For example, [0.1, 0.2, 0.5, 0.5] on a
    // 1000×800 frame gives the region 100,160 to 600,560.
    val region = RectF(
        crop[0] * frame.width, crop[1] * frame.height,
        (crop[0] + crop[2]) * frame.width, (crop[1] + crop[3]) * frame.height,
    )
    val poster = ProfileImages.square(frame, region)
    val jpeg = ProfileImages.compress(poster, ProfileProto.POSTER_MAX)
    // Only the intermediate poster is recycled here; frame is left to the caller.
    poster.recycle()
    return jpeg
}
