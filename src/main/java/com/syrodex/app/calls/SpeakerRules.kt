/*
 * Picks the speaker state: on at start only for video without a headset, then updated on camera
 * and headset changes.
 */
package com.syrodex.app.calls

object SpeakerRules {
    const val LABEL_ON = "Activer le haut-parleur"
    const val LABEL_OFF = "Désactiver le haut-parleur"

    fun label(speakerOn: Boolean): String = if (speakerOn) LABEL_OFF else LABEL_ON

    fun initial(video: Boolean, headset: Boolean): Boolean = video && !headset

    fun onCameraOn(speaker: Boolean, headset: Boolean): Boolean =
        speaker || !headset

    fun onHeadsetChange(video: Boolean, speaker: Boolean, before: Boolean, now: Boolean): Boolean =
        when {
            // Plugging a headset in turns the speaker off; unplugging turns it on for video calls.
            !before && now -> false
            before && !now -> speaker || video
            else -> speaker
        }
}
