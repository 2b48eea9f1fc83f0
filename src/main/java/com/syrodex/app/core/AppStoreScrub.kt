package com.syrodex.app.core

import kotlinx.coroutines.delay

// Waits, clears the pending rotation job under the store lock, then rotates the local key.
internal suspend fun AppStore.clearRotateJobAfter(wait: Long) {
    // Cancellation during this delay throws, which skips both the clear and the rotation.
    delay(wait)
    synchronized(lock) { rotateJob = null }
    rotateLocalKey()
}
