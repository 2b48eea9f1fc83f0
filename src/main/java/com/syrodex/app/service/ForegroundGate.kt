package com.syrodex.app.service

/** Decides, from asynchronous start/stop requests, whether the [SyrodexService] should be running. Pure logic.
 *
 *  A [stop] wins over a [starting] that is still in flight; the pending counter tracks starts not yet
 *  resolved, so [stop] only reports that the caller may stop right away when none is in flight. */
internal class ForegroundGate {

    /** Starts issued but not yet resolved by [started] or [startFailed]. */
    private var pending = 0
    private var wanted = false

    /** Whether the service is currently wanted. */
    @get:Synchronized
    val active: Boolean get() = wanted

    /**
     * Every call must be matched by exactly one started() or startFailed(); otherwise pending
     * never returns to zero and stop() never reports true.
     */
    @Synchronized
    fun starting() { wanted = true; pending++ }

    /** The foreground promotion failed; resolves one pending start. */
    @Synchronized
    fun startFailed() { if (pending > 0) pending-- }

    /** Drops the foreground intent. Returns `true` when it was wanted and no start is in flight, so the caller
     *  may stop the service now. */
    @Synchronized
    fun stop(): Boolean {
        if (!wanted) return false
        wanted = false
        // While a start is in flight this returns false; the caller learns of the stop later when
        // started() returns true.
        return pending == 0
    }

    /** The foreground promotion has completed; resolves one pending start. Returns `true` if a [stop] was
     *  requested meanwhile. */
    @Synchronized
    fun started(): Boolean {
        // Guarded so an unmatched resolve never drives pending below zero.
        if (pending > 0) pending--
        return !wanted
    }
}
