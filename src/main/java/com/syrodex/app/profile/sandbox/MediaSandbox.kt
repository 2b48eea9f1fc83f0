/*
 * Keeps one process-wide SanitizerClient, created lazily with double-checked locking on a volatile
 * field and built from the application context; profileMedia wraps that shared client.
 */
package com.syrodex.app.profile.sandbox

import android.content.Context

object MediaSandbox {
    @Volatile
    private var client: SanitizerClient? = null

    fun client(context: Context): SanitizerClient {
        val existing = client
        if (existing != null) return existing
        return synchronized(this) {
            client
                ?: SanitizerClient(
                    BinderSanitizer(context.applicationContext),
                ).also { client = it }
        }
    }

    fun profileMedia(context: Context): SandboxProfileMedia =
        SandboxProfileMedia(client(context))
}
