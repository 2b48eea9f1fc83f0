/*
 * Opens a sanitizer session within the timeout, or returns null.
 */
package com.syrodex.app.profile.sandbox

fun interface SanitizerConnector {
    fun open(timeoutMs: Long): SanitizerSession?
}
