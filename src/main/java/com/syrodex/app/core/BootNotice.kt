package com.syrodex.app.core

import com.syrodex.app.contract.InitResult
import java.util.concurrent.atomic.AtomicBoolean

// Remembers an Unreadable init result until the UI has been told about it once.
class BootNotice {
    private val unreadable = AtomicBoolean(false)
    fun onInit(r: InitResult) { if (r == InitResult.Unreadable) unreadable.set(true) }
    fun clear() { unreadable.set(false) }
    /**
     * A set flag reports Unreadable once; otherwise a started session or a repeated Unreadable
     * result reports Ready.
     */
    fun forUi(sessionStarted: Boolean, r: InitResult): InitResult = when {
        unreadable.getAndSet(false) -> InitResult.Unreadable  // reported once, then cleared
        sessionStarted -> InitResult.Ready
        r == InitResult.Unreadable -> InitResult.Ready
        else -> r
    }
}
