/*
 * Implements ProfileMedia by sending JPEG re-encoding through the sanitizer client and keeping the
 * interface's default video decode check. Video recoding runs through a BoundedProbe, and a null
 * result from the probe becomes VideoOut.Refused.
 */
package com.syrodex.app.profile.sandbox

import com.syrodex.app.profile.BoundedProbe
import com.syrodex.app.profile.ProfileMedia
import com.syrodex.app.profile.ReceivedVideo
import com.syrodex.app.profile.VideoOut

class SandboxProfileMedia(
    private val client: SanitizerClient,
) : ProfileMedia {

    private val video = BoundedProbe(
        30_000L,
        "syrodex-profile-video",
        2,
    )

    /**
     * w and h are unused here; SanitizerClient.photo only accepts 320x320 output.
     */
    override fun reencodeJpeg(
        jpeg: ByteArray,
        w: Int,
        h: Int,
        maxOutBytes: Int,
    ): ByteArray? = client.photo(jpeg, maxOutBytes)

    override fun videoDecodes(
        bytes: ByteArray,
        width: Int,
        height: Int,
    ): Boolean = super.videoDecodes(bytes, width, height)

    override fun recodeVideo(
        webm: ByteArray,
        w: Int,
        h: Int,
    ): VideoOut = video.call { ReceivedVideo.recode(webm, w, h) } ?: VideoOut.Refused
}
