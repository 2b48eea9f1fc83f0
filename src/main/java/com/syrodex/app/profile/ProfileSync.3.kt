package com.syrodex.app.profile

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProfileSync {

    private var queuedBytes = 0L
    private val applyLock = Any()
    private val waiting = HashMap<String, Queued>()      // queued, not yet started
    private val inFlight = HashMap<String, Queued>()    // being applied right now
    private val scheduled = HashSet<String>()

    private class Queued(val c: ProfileProto.Complete, val stamp: Stamp, val bytes: Int, val group: String?)

    /** Applies the latest queued entry for [key], then reschedules if another one arrived meanwhile. */
    private suspend fun runApply(deps: ProfileDeps, key: String) {
        val q: Queued
        synchronized(applyLock) {
            // Clearing scheduled first lets a later enqueue start a new run; nothing waiting means
            // another run already took the entry.
            scheduled.remove(key)
            q = waiting.remove(key) ?: return
            inFlight[key] = q
        }
        var cur = q
        try {
            // While the sandbox is needed, wait in steps of at most 200 ms until sandboxWait runs out.
            // A newer entry queued in the meantime replaces the current one.
            var sandboxed = needsSandbox(deps, cur)
            while (sandboxed) {
                val waitFor = sandboxWait(key)
                if (waitFor <= 0) break
                delay(minOf(waitFor, 200))
                val newer = synchronized(applyLock) {
                    waiting.remove(key)?.also {
                        if (inFlight[key] === cur) inFlight[key] = it
                        // The replaced entry's bytes are released here and the final entry's bytes
                        // in finally, so each entry is subtracted exactly once.
                        queuedBytes -= cur.bytes
                    }
                }
                if (newer != null) { cur = newer; sandboxed = needsSandbox(deps, cur) }
            }
            // Entries whose stamp is no longer fresh are skipped.
            if (fresh(key, cur.stamp)) {
                if (cur.group != null) applyGroupNow(deps, cur.c, cur.group, cur.stamp)
                else applyNow(deps, cur.c, cur.stamp)
            }
        } catch (e: Exception) {
            // A failed apply is dropped; the cleanup below still runs.
        } finally {
            // scheduled.add is false when a run is already scheduled, so a key never gets two
            // relaunches.
            val relaunch = synchronized(applyLock) {
                if (inFlight[key] === cur) inFlight.remove(key)
                queuedBytes -= cur.bytes
                // An entry queued meanwhile gets its own run.
                waiting.containsKey(key) && scheduled.add(key)
            }
            if (relaunch) {
                work.launch { runApply(deps, key) }
            }
        }
    }

}
