package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import kotlinx.coroutines.delay

/**
 * Délai d'une requête en attente : une fois le délai écoulé, si la requête
 * attend toujours sa réponse, elle est retirée et échoue en « timeout ».
 */
internal suspend fun transmitTimeout(pending: SyrodexNet.Pending, net: SyrodexNet) {
    delay(pending.timeout)
    // Only the path that removes the entry completes it; if the entry is already gone, the timeout
    // does nothing.
    if (net.pending.remove(pending)) {
        pending.deferred?.completeExceptionally(
            NetError("timeout", "Pas de réponse du serveur")
        )
    }
}
