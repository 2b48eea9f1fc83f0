package com.syrodex.app.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Émission `got` différée : vidage immédiat dès 200 ids en file, sinon au plus
// 300 ms plus tard.
internal fun SyrodexNet.gotLater(id: String) {
        scope.launch {
            if (id.isEmpty() || id.length > 64) return@launch
            gotQueue.add(id)
            // At 200 ids, flush now rather than wait for the timer.
            if (gotQueue.size >= 200) flushGot() // plafond par frame
            else if (gotJob == null)
                // Only one timer at a time; later ids wait on it.
                gotJob =
                        scope.launch {
                            delay(300)
                            gotJob = null
                            flushGot() // borne la latence à 300 ms
                        }
        }
    }
