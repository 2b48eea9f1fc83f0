package com.syrodex.app.profile

import java.util.concurrent.Callable
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// BoundedProbe runs blocks on a small daemon pool and stops waiting after timeoutMs.
// A saturated pool rejects new work rather than queueing it.
class BoundedProbe(
    private val timeoutMs: Long = 5_000,
    name: String = "syrodex-profile-video",
    maxThreads: Int = 2,
) {
    // synchronous handoff (no queue): a new probe either runs on a free thread or is
    // rejected outright, never waits behind an abandoned one.
    private val pool = ThreadPoolExecutor(
        0, maxThreads, 30L, TimeUnit.SECONDS, SynchronousQueue(),
    ) { r -> Thread(r, name).apply { isDaemon = true } }

    // run block on the probe thread, returning its result, or null if the pool is
    // saturated (rejected) or the probe times out / throws.
    fun <T> call(block: () -> T): T? {
        val future = try {
            // SynchronousQueue holds nothing, so once maxThreads probes are running, submit throws
            // and the caller gets null at once.
            pool.submit(Callable { block() })
        } catch (e: RejectedExecutionException) {
            return null
        }
        return try {
            // Timeout, failure inside block and interruption all land in the catch below.
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            // Interrupts the probe thread so a hung block can free it. A block that ignores
            // interrupts keeps its thread busy, and later calls are rejected until it returns.
            future.cancel(true)
            null
        }
    }

    // like call, but for a Boolean verdict: false on rejection, timeout or failure.
    fun run(block: () -> Boolean): Boolean {
        val future = try {
            pool.submit(Callable { block() })
        } catch (e: RejectedExecutionException) {
            // Same handoff rule as call: a saturated pool yields false, never a wait.
            return false
        }
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            future.cancel(true)
            false
        }
    }
}
