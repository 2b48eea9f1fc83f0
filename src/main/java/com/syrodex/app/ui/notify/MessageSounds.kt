package com.syrodex.app.ui.notify

import android.content.Context
import android.media.MediaPlayer
import android.os.SystemClock
import com.syrodex.app.R
import com.syrodex.app.ui.logic.MessageSoundRule

/** The incoming-message sound: the setting, the claim by [MessageSoundRule], and the in-app play. */
object MessageSounds {
    @Volatile private var enabled = true
    private var lastAt: Long? = null

    fun setEnabled(on: Boolean) { enabled = on }

    /** Whether this message gets the sound; a granted claim starts the rule's minimum gap. */
    @Synchronized
    fun claim(inCall: Boolean, openAndVisible: Boolean): Boolean {
        val now = SystemClock.elapsedRealtime()
        val play = MessageSoundRule.shouldPlay(enabled, inCall, openAndVisible, now, lastAt)
        if (play) lastAt = now
        return play
    }

    /** Plays R.raw.message once, in the app (no notification); the player is released at the end. */
    fun playInApp(ctx: Context) {
        MediaPlayer.create(ctx.applicationContext, R.raw.message)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }
}
