package com.syrodex.app.service

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import com.syrodex.app.core.Wake
import com.syrodex.app.core.WakeWindow

/**
 * The [Wake] port's Android holder: the engine calls [hold] on an inbound event, and this non-refcounted
 * partial [PowerManager.WakeLock] covers it. [WakeWindow] bounds each hold to at most [MAX_HOLD_MS].
 *
 * Fail-open: if PowerManager or the lock is unavailable, every call is a no-op.
 */
class AndroidWake(context: Context) : Wake {

    /**
     * Not reference-counted, so repeated acquire(timeout) calls need no matching releases.
     */
    private val lock: PowerManager.WakeLock? = try {
        (context.getSystemService(PowerManager::class.java))
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syrodex:net")
            ?.apply { setReferenceCounted(false); }
    } catch (_: Throwable) {
        null
    }

    private val window = WakeWindow(MAX_HOLD_MS)

    override fun hold(ms: Long) {
        val l = lock ?: return
        try {
            // Holding the window's lock makes the window check and the acquire one step across
            // threads.
            synchronized(window) {
                val extend = window.extend(SystemClock.elapsedRealtime(), ms, l.isHeld)
                // A null result leaves the current hold untouched. A value re-acquires with that
                // timeout, which releases itself.
                if (extend != null) l.acquire(extend)
            }
        } catch (_: Throwable) { }
    }

    companion object {
        /** Ceiling of a single hold (30 s). */
        const val MAX_HOLD_MS = 30_000L
    }
}
