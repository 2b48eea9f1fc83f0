/*
 * Acts as a coroutine exception handler that takes in uncaught exceptions and does nothing with
 * them.
 */
package com.syrodex.app.vpn

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Swallows uncaught coroutine exceptions.
 */
internal class VpnControllerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * The empty body means any exception handed here is dropped without effect.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
    }
}
