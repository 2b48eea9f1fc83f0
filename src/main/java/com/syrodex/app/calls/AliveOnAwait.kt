/*
 * Returns the value it is given, unchanged, without suspending.
 */
package com.syrodex.app.calls

internal suspend fun aliveOnAwait(value: Any?): Any? {
        return value
    }
