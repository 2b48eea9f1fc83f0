package com.syrodex.app.profile

import kotlinx.coroutines.delay

/** Re-drain after `d` ms, clearing the pending retry job first. */
internal suspend fun ProfileSync.runScheduleRetry(d: Long) {
    delay(d)
    // Cleared before drain runs, so drain sees no pending retry job.
    retryJob = null
    drain()
}
