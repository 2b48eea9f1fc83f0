package com.syrodex.app.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Exécute [block] derrière le mutex donné. Une fois le verrou acquis,
 * le bloc tourne en contexte non-annulable, et le verrou est toujours
 * relâché, même en cas d'échec.
 */
object SessionSwitch {

    suspend fun <T> run(lock: Mutex, block: suspend () -> T): T {
        // Acquired before try, so a cancellation while waiting never reaches unlock on a mutex not
        // held.
        lock.lock()
        try {
            return withContext(NonCancellable) { block() }
        } finally {
            lock.unlock()
        }
    }
}
