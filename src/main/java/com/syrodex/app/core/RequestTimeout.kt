/*
 * Schedules one reconnect attempt in the network scope: after delayMs, reconnectJob is cleared and
 * connect() runs.
 */
package com.syrodex.app.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun SyrodexNet.scheduleReconnect(delayMs: Long) {
        reconnectJob =
            scope.launch {
                delay(delayMs)
                reconnectJob = null
                connect()
            }
    }
