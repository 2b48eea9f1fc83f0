package com.syrodex.app.profile.sandbox

/**
 * Checks whether a uid belongs to an isolated process. The uid is passed in, so the check is pure
 * and needs no Android runtime.
 */
object IsolatedProcess {
    /** True iff [uid] is an isolated-process uid (`uid % 100_000` in [90_000, 100_000)). */
    fun isIsolatedUid(uid: Int): Boolean {
        // The remainder strips the per-user offset; e.g. 1099005 gives 99005, which is isolated. A
        // negative uid gives a negative remainder and false.
        val end = uid % 100_000
        return end in 90_000 until 100_000
    }
}
