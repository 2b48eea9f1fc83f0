package com.syrodex.app.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/** Wait, then catch up a group under the engine's lock. */
suspend fun ChatEngine.scheduleCatchUp(delayMs: Long, groupId: String) {
    delay(delayMs)
    catchUpTimers.remove(groupId)
    // Catch-up runs under chain, serialized with other work holding that lock.
    chain.withLock { catchUp(groupId) }
}
