package com.syrodex.app.ui.screens

import com.syrodex.app.ui.data.UiCall
import com.syrodex.app.ui.data.UiCallPeer

/**
 * Per-tile rendering decisions of the in-call grid. Pure and Compose-free; the renderer only
 * applies what these return.
 */
object CallTiles {
    /** Speaking-indicator colour, ARGB. */
    const val SPEAK_COLOR = 0xFF34C759L

    const val HALO_MIN = 0.2f

    const val HALO_FIXED = 0.6f

    /** Pulse duration, ms. */
    const val PULSE_MS = 800

    /** Fade between the avatar and video layers, ms. */
    const val FADE_MS = 180

    /** Caption shown when the camera cannot be used. */
    const val CAMERA_UNAVAILABLE = "Caméra indisponible"

    /** Local note text while sharing the screen. */
    const val NOTE = "Vous partagez votre écran"

    /**
     * Local tile content: the sharing note while the screen is shared, else the camera preview
     * when the camera is on, else the avatar.
     */
    fun local(c: UiCall.Live): Local =
        when {
            // Sharing is checked first, so it wins even while the camera is on.
            c.sharing -> Local.NOTE
            c.cameraOn -> Local.VIDEO
            else -> Local.AVATAR
        }

    /** The local duo shows when the camera is on or the screen is shared. */
    fun showLocalDuo(c: UiCall.Live): Boolean = c.cameraOn || c.sharing

    const val HALO_MAX = 1f

    /** Camera mini-action label. */
    fun cameraLabel(on: Boolean): String = if (on) "Couper la caméra" else "Allumer la caméra"

    /** Camera mini-action enabled: needs the toggle permission and no screen sharing. */
    fun cameraEnabled(c: UiCall.Live): Boolean = c.cameraToggleEnabled && !c.sharing

    /** Flip mini-action: enabled only while the camera is on and the screen is not shared. */
    fun flip(c: UiCall.Live): Boolean = c.cameraOn && !c.sharing

    /** Whether the peer can show a video layer (camera or shared screen). */
    fun peerVideo(
        p: UiCallPeer,
        video: Boolean,
    ): Boolean = p.hasVideo || p.sharing

    /**
     * Top-bar avatar: the group while a group call rings or runs, else the known caller of a
     * ringing one-to-one call. Null when there is no avatar to draw.
     */
    fun headerAvatar(c: UiCall): HeaderAvatar? =
        when (c) {
            is UiCall.Ringing -> {
                // A group id takes precedence over the caller.
                when {
                    c.groupId != null -> HeaderAvatar(group = true, id = c.groupId)
                    // An unknown caller gets no avatar, even when a user id is present.
                    !c.unknown && c.peerUserId != null -> HeaderAvatar(group = false, id = c.peerUserId)
                    else -> null
                }
            }

            is UiCall.Live -> {
                // A live one-to-one call shows no header avatar.
                c.groupId?.let { HeaderAvatar(group = true, id = it) }
            }

            else -> null
        }

    /**
     * `id` is a group id when `group` is true, otherwise a user id.
     */
    data class HeaderAvatar(
        val group: Boolean,
        val id: String,
    )

    /**
     * Which layer the local tile draws; chosen by `local`.
     */
    enum class Local {
        AVATAR,
        VIDEO,
        NOTE,
    }

    /** The remote one-to-one's user id for the stage; null for a group call. */
    fun stageUserId(c: UiCall.Live): String? = if (c.group) null else c.peerUserId

    /** A grid tile's user id; null for the unknown peer's tile. */
    fun tileUserId(
        c: UiCall.Live,
        id: String?,
    ): String? = if (id == c.unknownPeer) null else id

    /** Minimum tile width, dp, at which the local note text shows. */
    const val NOTE_MIN_WIDTH = 80f

    /** Whether the local note text renders at a given tile width. */
    fun noteText(widthDp: Float): Boolean = widthDp >= NOTE_MIN_WIDTH

    /** Tile outline width, dp; thinner in the strip. */
    fun outlineDp(strip: Boolean): Float = if (strip) 2f else 3f
}
