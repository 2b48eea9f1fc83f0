/*
 * Plays a muted, looping preview of a video on a TextureView. It builds a MediaPlayer when the
 * surface appears and keeps it and its Surface in single-slot arrays shared with
 * releaseSegmentPreview. Destroying the surface releases both.
 */
package com.syrodex.app.ui.profile

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.State

/**
 * Проигрывает сегмент без звука по кругу с позиции [start] на поверхности TextureView.
 */
class SegmentTextureListener(
    private val holder: Array<MediaPlayer?>,
    private val context: Context,
    private val uri: Uri,
    private val surface: Array<Surface?>,
    private val start: State<Long>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        try {
            // Releases the player and surface already in the slots before they are replaced.
            releaseSegmentPreview(holder, surface)
            val player = MediaPlayer()
            // The player is stored before setDataSource so the catch block can release it if setup
            // throws.
            holder[0] = player
            player.setDataSource(context, uri)
            val newSurface = Surface(st).also { surface[0] = it }
            player.setSurface(newSurface)
            player.setVolume(0f, 0f)
            player.setOnPreparedListener {
                // start is read at prepare time; toInt wraps values above Int.MAX_VALUE.
                it.seekTo(start.value.toInt())
                it.start()
            }
            // Looping is manual: each completion seeks back to the current start, not to zero.
            player.setOnCompletionListener {
                runCatching {
                    it.seekTo(start.value.toInt())
                    it.start()
                }
            }
            // Returning true marks errors as handled, so the completion listener is not invoked
            // for them.
            player.setOnErrorListener { _, _, _ -> true }
            player.prepareAsync()
        } catch (e: Exception) {
            releaseSegmentPreview(holder, surface)
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        releaseSegmentPreview(holder, surface)
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
