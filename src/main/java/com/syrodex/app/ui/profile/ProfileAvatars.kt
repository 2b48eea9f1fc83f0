/*
 * Renders a user's profile photo in Compose, finding the user's entry and its sha in the shared
 * ProfilePhotos.avatars state. rememberProfileStill keeps a decoded still per user-and-sha key,
 * loaded through AvatarStills. ProfileBigMedia draws that still and, while the app is in the
 * foreground, a muted looping video over it. ProfileBigAvatar clips this into a circle, or shows
 * Avatar when the user has no entry. LoopingVideo plays the video bytes on a TextureView, making a
 * new MediaPlayer when the surface becomes available and releasing player and surface when the
 * surface is destroyed or the composable is disposed.
 */
package com.syrodex.app.ui.profile

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import com.syrodex.app.profile.BytesDataSource
import com.syrodex.app.profile.ProfilePhotos
import com.syrodex.app.ui.AppVisibility
import com.syrodex.app.ui.common.Avatar

/** The user's profile photo as a still [ImageBitmap], or null when none. */
@Composable
fun rememberProfileStill(userId: String?): ImageBitmap? {
    val avatars by ProfilePhotos.avatars.collectAsState()
    // A null userId, or a user with no entry in the map, returns null here, so no key is built and
    // no load starts.
    val ref = userId?.let { avatars[it] } ?: return null
    // User "u1" with sha "ab" gives "u1:ab". A new sha changes the key, which drops the remembered
    // state and starts a fresh load.
    val key = "$userId:${ref.sha}"
    // Seeded from AvatarStills.peek, so an already-cached still shows in the first frame without
    // waiting for the effect.
    val bitmap = remember(key) { mutableStateOf(AvatarStills.peek(key)) }
    LaunchedEffect(key) {
        // Skips the load when peek already supplied a bitmap.
        if (bitmap.value != null) return@LaunchedEffect
        // Any exception from the load leaves the value null. The effect does not run again for the
        // same key.
        bitmap.value = runCatching { AvatarStills.load(userId, ref.sha) }.getOrNull()
    }
    return bitmap.value
}

/**
 * The full-size media: a looping video avatar when the user set one and the app is in the
 * foreground, otherwise the still — crop-filled. Returns true if the user has a profile photo
 * entry. The looping video is only mounted in the foreground.
 */
@Composable
fun ProfileBigMedia(userId: String?, modifier: Modifier = Modifier): Boolean {
    val avatars by ProfilePhotos.avatars.collectAsState()
    // Returns false without drawing anything when the user has no entry, so the caller can fall
    // back.
    val ref = userId?.let { avatars[it] } ?: return false
    val still = rememberProfileStill(userId)
    val foreground by AppVisibility.foreground.collectAsState()
    // Reset to null whenever the user or sha changes, so one user's video is not shown while
    // another's loads.
    var videoBytes by remember(userId, ref.sha) { mutableStateOf<ByteArray?>(null) }
    // hasVideo is also a key, so turning it off reruns the effect and clears the bytes.
    LaunchedEffect(userId, ref.sha, ref.hasVideo) {
        if (!ref.hasVideo) {
            videoBytes = null
            return@LaunchedEffect
        }
        // A failed fetch leaves null, and only the still is shown.
        videoBytes = runCatching { ProfilePhotos.video(userId) }.getOrNull()
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (still != null) {
            Image(
                bitmap = still,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The video is composed after the image, so it sits above it. Losing the foreground
        // removes LoopingVideo from composition, and its DisposableEffect then releases the
        // player.
        val bytes = videoBytes
        if (bytes != null && foreground) LoopingVideo(bytes = bytes, modifier = Modifier.fillMaxSize())
    }
    return true
}

/**
 * A circular profile avatar that shows the user's photo — a looping video avatar when set (and the
 * app is in the foreground), else the still, else the plain [Avatar].
 */
@Composable
fun ProfileBigAvatar(
    name: String?,
    userId: String?,
    size: Dp,
    onClick: (() -> Unit)? = null,
    label: String? = null,
) {
    val avatars by ProfilePhotos.avatars.collectAsState()
    // Checks only that the map has the user. ProfileBigMedia looks the entry up again, and its
    // Boolean result is not used here.
    val hasPhoto = userId != null && avatars.contains(userId)
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .then(
                if (onClick != null) Modifier.clickable(
                    onClickLabel = label,
                    role = Role.Button,
                    onClick = onClick,
                ) else Modifier,
            )
            .then(
                if (label != null) Modifier.semantics { contentDescription = label } else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (hasPhoto) ProfileBigMedia(userId = userId, modifier = Modifier.fillMaxSize())
        else Avatar(name = name, size = size)
    }
}

/**
 * Looping video-avatar playback. Owns its [android.media.MediaPlayer] for the life of its mount and
 * always [android.media.MediaPlayer.release]s it.
 */
@Composable
fun LoopingVideo(bytes: ByteArray, modifier: Modifier = Modifier) {
    // Single-element arrays captured by the TextureView listener + DisposableEffect (a fresh
    // [MediaPlayer]/[Surface] each time the surface becomes available).
    val playerRef = remember(bytes) { arrayOfNulls<MediaPlayer>(1) }
    val surfaceRef = remember(bytes) { arrayOfNulls<Surface>(1) }
    // Each release is wrapped in runCatching and the slots are then nulled, so repeated calls from
    // the listener, the catch block and onDispose do nothing further.
    fun releaseAll() {
        playerRef[0]?.let { runCatching { it.stop() }; runCatching { it.release() } }
        playerRef[0] = null
        surfaceRef[0]?.let { runCatching { it.release() } }
        surfaceRef[0] = null
    }
    // Releases player and surface when this leaves composition or bytes changes.
    DisposableEffect(bytes) { onDispose { releaseAll() } }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextureView(ctx).apply {
                // Not opaque, so the still beneath shows through until video frames are drawn.
                isOpaque = false
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                        try {
                            // Clears any earlier player and surface first, since the surface can
                            // become available again after being destroyed.
                            releaseAll()
                            val mp = MediaPlayer()
                            playerRef[0] = mp
                            mp.setDataSource(BytesDataSource(bytes))
                            val surface = Surface(st)
                            surfaceRef[0] = surface
                            mp.setSurface(surface)
                            mp.isLooping = true
                            mp.setVolume(0f, 0f)
                            // Playback starts only once asynchronous preparation completes, so
                            // setup does not wait on decoding.
                            mp.setOnPreparedListener { it.start() }
                            // On a playback error the player is reset, and returning true marks
                            // the error as handled. The view then stays empty over the still.
                            mp.setOnErrorListener { it, _, _ -> runCatching { it.reset() }; true }
                            mp.prepareAsync()
                        } catch (_: Exception) {
                            // A setup failure releases whatever was created, so no player or
                            // surface is kept.
                            releaseAll()
                        }
                    }
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                    // Frees player and surface before the texture goes. Returning true lets
                    // TextureView release the SurfaceTexture itself.
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { releaseAll(); return true }
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                }
            }
        },
    )
}
