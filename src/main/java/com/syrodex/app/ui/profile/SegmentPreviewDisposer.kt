package com.syrodex.app.ui.profile

import android.media.MediaPlayer
import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult

/**
 * Освобождает плеер и surface превью при уходе из композиции.
 */
class SegmentPreviewDisposer(
    private val holder: Array<MediaPlayer?>,
    private val surface: Array<Surface?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Also covers leaving composition while the texture is still alive.
        releaseSegmentPreview(holder, surface)
    }
}
