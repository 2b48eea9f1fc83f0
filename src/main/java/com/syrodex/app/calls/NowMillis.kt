package com.syrodex.app.calls

/** Horloge par défaut : temps réel en millisecondes. */
internal object NowMillis : () -> Long {

    override fun invoke(): Long {
        // Wall-clock time, so it can jump if the device clock is changed.
        return System.currentTimeMillis()
    }
}
