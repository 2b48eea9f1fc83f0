package com.syrodex.app.core

/**
 * Decides what to do when the tracked network changes. Synchronized so callbacks from
 * different threads see a consistent state.
 *
 *   available(id) -> first call ever (or since reset()): remember id, KICK
 *                    same id as the current one        : NONE
 *                    no current id, or a different one  : SWITCH
 *   lost(id)      -> forgets the current id if it matches; always NONE
 *   reset()       - forget everything, so the next available is treated as the first one
 *
 * The first available after `reset()` always returns [Action.KICK], even when it carries
 * the same id as before the reset.
 */
class DefaultNetworkTracker {
    enum class Action { NONE, KICK, SWITCH }

    private var current: Long? = null
    private var seen = false

    @Synchronized
    fun available(id: Long): Action {
        val prev = current
        // Read before setting seen, otherwise the first call could never return KICK.
        val first = !seen
        seen = true
        current = id
        return when {
            first -> Action.KICK                   // first call since construction or reset()
            // prev is null after lost(), so available(5), lost(5), available(5) returns SWITCH,
            // not NONE.
            prev == null || prev != id -> Action.SWITCH
            else -> Action.NONE
        }
    }

    @Synchronized
    fun lost(id: Long): Action {
        // A loss for a non-current id is ignored, so it cannot clear a newer network.
        if (current == id) current = null
        return Action.NONE
    }

    @Synchronized
    fun reset() { current = null; seen = false }
}
