/*
 * Runs op in the caller's coroutine and returns its result as is.
 */
package com.syrodex.app.calls

import kotlinx.coroutines.CoroutineScope

internal suspend fun <T> aliveWork(scope: CoroutineScope, op: suspend () -> T): T {
        return op()
    }
