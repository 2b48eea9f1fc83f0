package com.syrodex.app.ui.globe

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Pure globe marker/pulse art — the small values and bucket rules for the marker dots and the
 * connect pulse. Kotlin object constants + pure functions.
 */
object GlobeArt {

    /** alpha of markers that are down */
    const val DOWN_ALPHA = 0.6f
    /** frame interval at 30 fps */
    const val LOW_RATE_MS = 1000.0 / 30.0

    // static marker art
    const val DOT_R = 5f
    const val HALO_R = DOT_R + 2f
    const val HALO_ALPHA = 0.9f
    const val RING_R = DOT_R + 3.5f
    const val RING_W = 1.5f
    const val PULSE_R0 = 6.0
    const val PULSE_R1 = 20.0
    const val PULSE_W = 2f
    const val PULSE_A0 = 0.5

    const val EDGE_FADE = 0.15

    /** number of alpha quantization buckets */
    const val BUCKETS = 8

    /** which marker art a dot wears, most specific first; PLAIN = base dot only. */
    enum class Mark { CONNECTED, CONNECTING, DOWN, SELECTED, PLAIN }

    fun markOf(
        id: String, up: Boolean?,
        connected: String?, connecting: String?, selected: String?,
    ): Mark = when {
        id == connected -> Mark.CONNECTED
        id == connecting -> Mark.CONNECTING
        // A down marker outranks selection but not connected or connecting, since those ids are
        // checked first.
        up == false -> Mark.DOWN
        // Selection shows only while nothing is connected or connecting.
        id == selected && connected == null && connecting == null -> Mark.SELECTED
        else -> Mark.PLAIN
    }

    /**
     * The dot's ring: a pulse while connected or connecting, else a selection ring when selected
     * and nothing is connected or connecting.
     */
    enum class Ring { PULSE, SELECTION, NONE }

    fun ringOf(
        id: String, up: Boolean?,
        connected: String?, connecting: String?, selected: String?,
    ): Ring = when (markOf(id, up, connected, connecting, selected)) {
        Mark.CONNECTED, Mark.CONNECTING -> Ring.PULSE
        else -> if (id == selected && connected == null && connecting == null) Ring.SELECTION else Ring.NONE
    }

    /** One connect-pulse phase: expanding radius + fading alpha. */
    data class Pulse(val r: Double, val alpha: Double)

    /** Time through the free-running 1600 ms connect pulse -> expanding radius + fading alpha. */
    fun pulseAt(now: Double): Pulse {
        /**
         * Kotlin's % keeps the dividend's sign, so adding 1600 and taking % again keeps the phase
         * in 0..1 even when now is negative.
         */
        val phase = ((now % 1600.0) + 1600.0) % 1600.0 / 1600.0
        /**
         * 14 is PULSE_R1 minus PULSE_R0.
         */
        return Pulse(GlobeCore.easeOutCubic(phase) * 14.0 + PULSE_R0, (1.0 - phase) * PULSE_A0)
    }

    /** Alpha 0.3..1 -> 8 buckets; values outside are clamped to the first/last bucket. */
    fun bucketOf(alpha: Double): Int {
        val t = (alpha - 0.3) / 0.7
        // Example: alpha 0.65 gives t 0.5 and bucket 4, whose bucketAlpha is 0.69375. Alpha 1.0
        // gives t 1 and floor 8, so the min folds it into bucket 7.
        return min(BUCKETS - 1, max(0, floor(t * BUCKETS).toInt()))
    }

    /** Representative alpha of a bucket (its middle). */
    fun bucketAlpha(b: Int): Double = (b + 0.5) * 0.7 / BUCKETS + 0.3

    /**
     * Dot opacity by depth: 0 at or behind the horizon, rising linearly to 1 at depth EDGE_FADE.
     */
    fun edgeAlpha(depth: Double): Double =
        if (depth <= 0) 0.0 else min(1.0, depth / EDGE_FADE)
}
