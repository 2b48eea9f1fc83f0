/*
 * Carries the request and response bytes; SanitizerClient opens one per job and then closes it.
 */
package com.syrodex.app.profile.sandbox

import java.io.IOException

interface SanitizerSession {
    fun close()

    @Throws(IOException::class)
    fun exchange(request: ByteArray, maxResponse: Int, timeoutMs: Long): ByteArray?
}
