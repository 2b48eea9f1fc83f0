/*
 * Fetches a Bitmap frame from the transcoder at the millisecond position currently held in
 * coverMs, which is read again on each invocation.
 */
package com.syrodex.app.ui.profile

import android.graphics.Bitmap
import androidx.compose.runtime.MutableLongState
import com.syrodex.app.profile.VideoTranscoder

/**
 * Коллбэк загрузки кадра обложки по текущему ползунку. Требует EditorSource.Video.
 */
class CoverFrameLoader(
    private val transcoder: VideoTranscoder,
    private val source: EditorSource,
    private val coverMs: MutableLongState,
) {
    suspend operator fun invoke(): Bitmap? {
        // Unchecked cast: any source that is not a video throws ClassCastException.
        val src = source as EditorSource.Video
        return transcoder.frameAt(src.uri, coverMs.longValue)
    }
}
