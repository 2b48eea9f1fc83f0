/*
 * Sends sanitizing jobs to the service through a SanitizerConnector. photo and localImage build a
 * request, and run passes it through a bounded waiting count and a fair single-permit semaphore.
 * once then opens a fresh session, exchanges bytes and parses the response. Every failure, timeout
 * or nonzero status ends as null, and outputs are checked again before they are returned.
 */
package com.syrodex.app.profile.sandbox

import java.io.ByteArrayInputStream
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SanitizerClient(
    private val connector: SanitizerConnector,
    private val config: Config = Config(),
) {
    class Config(
        val connectMs: Long = 10_000,
        val photoMs: Long = 8_000,
        val localMs: Long = 20_000,
        val maxWaiting: Int = 16,
    )

    /**
     * Fairness hands the single permit to waiting callers in arrival order.
     */
    private val gate = Semaphore(1, true)
    private val pending = AtomicInteger()

    internal fun waiting(): Int = pending.get()

    fun photo(jpeg: ByteArray, maxOutBytes: Int): ByteArray? {
        /**
         * Only the sign of inputCap's result is used: a negative value aborts before any
         * connection is made.
         */
        val cap = SanitizerWire.inputCap(1, maxOutBytes)
        if (cap < 0 || jpeg.isEmpty() || jpeg.size > maxOutBytes) return null
        val res = run(
            request = SanitizerWire.Request(
                SanitizerWire.OP_PHOTO,
                maxOutBytes,
                jpeg,
            ),
            maxOutBytes = maxOutBytes,
            waitMs = config.photoMs,
        ) ?: return null
        val out = res.data ?: return null
        return out.takeIf {
            // Both the size the service reports and the size decoded from the JPEG must be 320 by
            // 320.
            res.width == 320 && res.height == 320 && SanitizedCheck.photo(it, maxOutBytes)
        }
    }

    fun localImage(bytes: ByteArray): ByteArray? {
        val cap = SanitizerWire.LOCAL_IMAGE_MAX
        if (bytes.isEmpty() || bytes.size > cap) return null
        val res = run(
            request = SanitizerWire.Request(
                SanitizerWire.OP_LOCAL_IMAGE,
                SanitizerWire.PREVIEW_MAX,
                bytes,
            ),
            maxOutBytes = SanitizerWire.PREVIEW_MAX,
            waitMs = config.localMs,
        ) ?: return null
        val out = res.data ?: return null
        val dec = SanitizedCheck.preview(out) ?: return null
        // The preview is accepted only when the decoded dimensions equal the ones the service
        // reported.
        return out.takeIf { dec.width == res.width && dec.height == res.height }
    }

    // Jobs run one at a time; callers beyond maxWaiting are turned away.
    private fun run(
        request: SanitizerWire.Request,
        maxOutBytes: Int,
        waitMs: Long,
    ): SanitizerWire.Response? {
        // Counts callers that are waiting or running. With maxWaiting at 16, a 17th concurrent
        // caller is refused at once.
        if (pending.incrementAndGet() > config.maxWaiting) {
            pending.decrementAndGet()
            return null
        }
        return try {
            // The wait allows for every job that may be ahead, so photo defaults give (10000 +
            // 8000) * 16 = 288000 ms.
            val queueMs = (config.connectMs + waitMs) * config.maxWaiting
            if (!gate.tryAcquire(queueMs, TimeUnit.MILLISECONDS)) return null
            try {
                once(request, maxOutBytes, waitMs)
            } finally {
                gate.release()
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller still sees the interruption after getting
            // null.
            Thread.currentThread().interrupt()
            null
        } finally {
            pending.decrementAndGet()
        }
    }

    private fun once(
        request: SanitizerWire.Request,
        maxOutBytes: Int,
        waitMs: Long,
    ): SanitizerWire.Response? {
        // A connector that throws and one that returns null both mean no job runs.
        val session = runCatching { connector.open(config.connectMs) }.getOrNull()
            ?: return null
        return try {
            val raw = session.exchange(
                request = SanitizerWire.encodeRequest(request),
                maxResponse = maxOutBytes + 13,
                timeoutMs = waitMs,
            ) ?: return null

            val response = SanitizerWire.readResponse(
                ByteArrayInputStream(raw),
                maxOutBytes,
            ) ?: return null
            // Any nonzero status, such as the service's busy or bad-request answers, yields null.
            response.takeIf { it.status == 0 }
        } catch (_: Throwable) {
            null
        } finally {
            // The session is closed on every path, including early returns.
            runCatching { session.close() }
        }
    }
}
