/*
 * Cancels the given deferred work and always returns null.
 */
package com.syrodex.app.calls

import kotlinx.coroutines.Deferred

internal suspend fun aliveOnGone(work: Deferred<*>): Any? {
        work.cancel()
        return null
    }
