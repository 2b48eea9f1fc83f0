package com.syrodex.app.core

// Wall clock used as the store's default time source.
internal object ClockMillis : () -> Long {
    /**
     * Epoch milliseconds, so values can jump if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
