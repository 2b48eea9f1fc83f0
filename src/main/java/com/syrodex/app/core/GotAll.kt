package com.syrodex.app.core

import kotlinx.coroutines.launch

// Met en file les ids valides (non vides, au plus 64 caractères) puis vide
// aussitôt la file, sans attendre le délai de gotLater().
internal fun SyrodexNet.got(ids: List<String>) {
        scope.launch {
            ids.forEach { id ->
                if (id.isNotEmpty() && id.length <= 64) gotQueue.add(id)
            }
            // Flushes once after the whole batch, even when no id was valid.
            flushGot()
        }
    }
