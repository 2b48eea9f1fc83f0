package com.syrodex.app.calls

import kotlin.math.sqrt

/**
 * Voice detection per track.
 *
 * Each [AudioLevel] is a cumulative counter per track: the level of an
 * interval is the square root of the energy increase over the duration
 * increase, capped at 1; when a counter decreases (reset), the instantaneous
 * [AudioLevel.level] is used instead. Non-finite or negative values drop the
 * track. A track stays speaking for [hold] ms after its last level at or
 * above [threshold].
 */
class SpeakingDetector(
    private val threshold: Double = THRESHOLD,
    private val hold: Long = HOLD,
) {
    fun update(id: String, level: AudioLevel?, now: Long, muted: Boolean): Boolean {
        if (level == null || !isValidLevel(level.energy) || !isValidLevel(level.duration)) {
            tracks.remove(id)
            return false
        }
        val previous = tracks[id]
        val value = when {
            level.level.isNaN() || level.level.isInfinite() -> {
                tracks.remove(id)
                return false
            }
            level.level < 0.0 -> {
                tracks.remove(id)
                return false
            }
            // First sample has no earlier counter, so the instantaneous level is used.
            previous == null -> level.level
            level.duration < previous.duration || level.energy < previous.energy -> level.level
            // No elapsed duration: counted as silence instead of dividing by zero.
            level.duration == previous.duration -> 0.0
            else -> sqrt((level.energy - previous.energy) / (level.duration - previous.duration))
        }.coerceAtMost(1.0)
        // Counters are stored even when muted, so the next interval is measured from this sample.
        val track = previous ?: Track(level.energy, level.duration).also { tracks[id] = it }
        track.energy = level.energy
        track.duration = level.duration
        // Muting ends speaking at once, without the hold.
        if (muted) {
            track.on = false
        } else if (value >= threshold) {
            track.on = true
            track.loudAt = now
        } else if (track.on && now - track.loudAt >= hold) {
            track.on = false
        }
        return track.on
    }

    fun retain(ids: Collection<String>) {
        // Forgets the state of every track not in [ids].
        tracks.keys.retainAll(ids.toSet())
    }

    fun clear() {
        tracks.clear()
    }

    val size: Int get() = tracks.size

    private class Track(var energy: Double, var duration: Double) {
        var on = false
        var loudAt = 0L
    }

    private val tracks = HashMap<String, Track>()

    /** Default detection constants. */
    companion object {
        const val ME = ""
        const val THRESHOLD = 0.04
        const val HOLD = 750L
        const val POLL = 250L

        private fun isValidLevel(value: Double): Boolean =
            !value.isNaN() && !value.isInfinite() && value >= 0.0
    }
}
