package com.syrodex.app.contract

/**
 * Disappearing-messages timer for a conversation: a mode and a duration in
 * seconds.
 */
data class Timer(val mode: String, val seconds: Int) {
    companion object {
        val OFF = Timer("off", 0)
        // Defaults for a fresh DM / group.
        val DEFAULT_DM = Timer("send", 24 * 3600)   // 1 day
        /**
         * 48 * 3600 = 172800 seconds, twice the DM default of 86400.
         */
        val DEFAULT_GROUP = Timer("send", 48 * 3600) // 2 days
    }
}
