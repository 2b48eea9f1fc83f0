package com.syrodex.app.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.syrodex.app.R

/**
 * Call sounds via [MediaPlayer] over bundled assets, played with the matching
 * [AudioAttributes] usage.
 *
 * - Ringback loops with the call-signalling usage and falls back to a [ToneGenerator] at low
 *   volume if the asset can't load; the ringtone loops with the ringtone usage.
 * - The call-end cue plays once; [callEnd] returns a bounded estimate of how long it plays.
 */
internal class CallTones(context: Context) {
    /**
     * Application context, so this object does not keep the passed-in context alive.
     */
    private val app = context.applicationContext

    private var ringbackPlayer: MediaPlayer? = null
    private var ringbackTone: ToneGenerator? = null
    private var endPlayer: MediaPlayer? = null

    private var ringPlayer: MediaPlayer? = null
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    /** Build, start and play one bundled tone, or null if it cannot be created. */
    private fun player(res: Int, usage: Int, loop: Boolean): MediaPlayer? {
        var mp: MediaPlayer? = null
        return try {
            // Falls back to letting MediaPlayer generate a session when AudioManager is
            // unavailable.
            val session = app.getSystemService(AudioManager::class.java)?.generateAudioSessionId()
                ?: AudioManager.AUDIO_SESSION_ID_GENERATE
            mp = MediaPlayer.create(app, res, attrs(usage), session)
            // create returns null when the resource cannot be prepared. That is treated like a
            // failure, with nothing to release.
            if (mp == null) {
                null
            } else {
                mp.isLooping = loop
                mp.start()
                mp
            }
        } catch (_: Throwable) {
            // Releases a player that was created but failed in setLooping or start, so it does not
            // leak.
            try {
                mp?.release()
            } catch (_: Throwable) {
            }
            null
        }
    }

    private fun release(mp: MediaPlayer?) {
        if (mp == null) return
        // stop and release are guarded separately, so a stop in the wrong state still lets release
        // run.
        try {
            mp.stop()
        } catch (_: Throwable) {
        }
        try {
            mp.release()
        } catch (_: Throwable) {
        }
    }

    /**
     * Any failure counts as normal mode, so the sound plays and the phone vibrates rather than
     * staying quiet.
     */
    private fun ringerMode(): Int =
        try {
            app.getSystemService(AudioManager::class.java)?.ringerMode
                ?: AudioManager.RINGER_MODE_NORMAL
        } catch (_: Throwable) {
            AudioManager.RINGER_MODE_NORMAL
        }

    /** Outgoing ringback (loops while the far end rings). */
    @Synchronized
    fun ringback(on: Boolean) {
        if (!on) {
            release(ringbackPlayer)
            ringbackPlayer = null
            ringbackTone?.let {
                try {
                    it.stopTone()
                } catch (_: Throwable) {}
                try {
                    it.release()
                } catch (_: Throwable) {}
            }
            ringbackTone = null
            return
        }
        // Already ringing, by asset or by tone: the ringback is not restarted.
        if (ringbackPlayer != null || ringbackTone != null) return
        // The end cue and the ringback never overlap.
        stopEndLocked()
        ringbackPlayer = player(R.raw.ring_out, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, loop = true)
        if (ringbackPlayer != null) return
        // Asset unavailable: keep a quiet analog ringback rather than going silent.
        ringbackTone =
            try {
                ToneGenerator(
                    AudioManager.STREAM_VOICE_CALL,
                    RINGBACK_VOLUME,
                ).let {
                    // startTone returns false on failure. The generator is released then, and
                    // nothing is kept.
                    if (it.startTone(ToneGenerator.TONE_SUP_RINGTONE)) {
                        it
                    } else {
                        it.release()
                        null
                    }
                }
            } catch (_: Throwable) {
                null
            }
    }

    /** Hang-up cue: plays once; returns the expected play time in ms, or 0 if it could not play. */
    @Synchronized
    fun callEnd(): Long {
        // A new cue replaces any cue still playing.
        stopEndLocked()
        val mp = player(R.raw.call_end, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, loop = false)
            ?: return 0
        endPlayer = mp
        try {
            // The listener locks the same monitor as the synchronized methods. It clears endPlayer
            // only if this player is still current, so a newer cue is not dropped.
            mp.setOnCompletionListener { completed ->
                synchronized(this@CallTones) { if (endPlayer === completed) endPlayer = null }
                release(completed)
            }
        } catch (_: Throwable) { }
        val length = runCatching { mp.duration.toLong() }.getOrDefault(-1L)
        // For example, 1200 ms gives 1400. An unknown length (-1) or 5000 ms gives 3200.
        val duration = if (length in 1..END_MAX_MS) length else END_MAX_MS
        return duration + END_MARGIN_MS
    }

    @Synchronized fun stopEnd() = stopEndLocked()

    private fun stopEndLocked() {
        release(endPlayer)
        endPlayer = null
    }

    /**
     * Incoming ringtone (bundled asset or device default) plus a pulsing vibration unless the
     * device is silent. Loops with a fixed pattern until [stopRingtone].
     */
    @Synchronized
    fun startRingtone() {
        // A second call while ringing or vibrating does nothing.
        if (ringPlayer != null || ringtone != null || vibrator != null) return
        stopEndLocked()
        val mode = ringerMode()
        // Sound plays only in normal mode. Normal and vibrate modes vibrate. Silent mode gets
        // neither.
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            ringPlayer = player(R.raw.ring_in, AudioAttributes.USAGE_NOTIFICATION_RINGTONE, loop = true)
            if (ringPlayer == null) {
                ringtone =
                    try {
                        RingtoneManager
                            .getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                            ?.apply {
                                audioAttributes = attrs(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                // Looping is only available from API 28. Before that the default
                                // ringtone plays once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                                play()
                            }
                    } catch (_: Throwable) {
                        null
                    }
            }
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            vibrator =
                try {
                    val vib =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            app.getSystemService(VibratorManager::class.java)?.defaultVibrator
                        } else {
                            @Suppress("DEPRECATION") app.getSystemService(Vibrator::class.java)
                        }
                    if (vib?.hasVibrator() == true) {
                        // Repeat index 0 loops the whole pattern until cancel.
                        vib.vibrate(
                            VibrationEffect.createWaveform(VIBRATION, 0),
                            attrs(AudioAttributes.USAGE_NOTIFICATION_RINGTONE),
                        )
                        vib
                    } else {
                        null
                    }
                } catch (_: Throwable) {
                    null
                }
        }
    }

    @Synchronized
    fun stopRingtone() {
        // Each source is stopped on its own, so this can be called when nothing was started.
        release(ringPlayer)
        ringPlayer = null
        ringtone?.let {
            try {
                it.stop()
            } catch (_: Throwable) {}
        }
        ringtone = null
        vibrator?.let {
            try {
                it.cancel()
            } catch (_: Throwable) {}
        }
        vibrator = null
    }

    private companion object {
        /** Volume of the fallback ringback tone. */
        const val RINGBACK_VOLUME = 40

        /** Extra time added to the cue duration. */
        const val END_MARGIN_MS = 200L
        /** Upper bound for the cue duration, also used when it is unknown. */
        const val END_MAX_MS = 3_000L

        /**
         * Every tone shares the sonification content type. Only the usage differs.
         */
        fun attrs(usage: Int): AudioAttributes =
            AudioAttributes
                .Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

        // 800 ms vibration bursts with 600 ms gaps, repeating until the incoming call is answered/declined.
        val VIBRATION = longArrayOf(0, 800, 600, 800, 600)
    }
}
