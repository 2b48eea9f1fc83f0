package com.syrodex.app.profile

import com.syrodex.app.contract.NetError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileSync(
    private val port: Port,
    private val policy: ProfileGroupPolicy,
    private val limits: ProfileStore.Limits = ProfileStore.LIMITS_DEFAULT,
) {
    data class Stamp(val gen: Long, val epoch: Long, val wipe: Long)

    interface Port {
        val scope: CoroutineScope
        fun nextTs(): Long
        suspend fun sendGm(groupId: String, payload: JSONObject)
        suspend fun sendDm(to: String, payload: JSONObject)
    }

    private class Queued(
        val c: ProfileProto.Complete,
        val stamp: Stamp,
        val bytes: Int,
        val group: String?,
    )

    private var gwaitJob: Job? = null
    private var retryJob: Job? = null
    private var retryN = 0
    private var stopped = false

    private fun scheduleGwait() {
        // At most one wait is pending, and calls made while one is queued are merged into it.
        if (stopped || gwaitJob != null) return
        gwaitJob = port.scope.launch {
            delay(3000)
            // Cleared before drain() so that drain can schedule a new wait; otherwise the guard in
            // scheduleGwait would still see this job and skip it.
            gwaitJob = null
            drain()
        }
    }

    private fun scheduleRetry() {
        if (stopped || retryJob != null) return
        // Back off along RETRY_DELAYS, staying on the last entry once it is reached.
        val delayMs = RETRY_DELAYS[minOf(retryN, RETRY_DELAYS.size - 1)]
        // retryN keeps counting, but the index stays at 3, so the fourth and later waits are each
        // 60000 ms.
        retryN++
        retryJob = port.scope.launch {
            delay(delayMs)
            // Cleared before drain() for the same reason, so a failed drain can schedule the next
            // retry.
            retryJob = null
            drain()
        }
    }

    // Wraps a ProfileMedia and calls onUse once, on the first call into it.
    private class NotingMedia(
        private val inner: ProfileMedia,
        private val onUse: () -> Unit,
    ) : ProfileMedia {
        private var used = false
        private fun use() { if (!used) { used = true; onUse() } }
        override fun reencodeJpeg(jpeg: ByteArray, w: Int, h: Int, max: Int): ByteArray { use(); return inner.reencodeJpeg(jpeg, w, h, max) }
        override fun recodeVideo(webm: ByteArray, w: Int, h: Int): VideoOut { use(); return inner.recodeVideo(webm, w, h) }
        override fun videoDecodes(webm: ByteArray, w: Int, h: Int): Boolean { use(); return inner.videoDecodes(webm, w, h) }
    }

    companion object {
        val RETRY_DELAYS = longArrayOf(5000, 15000, 30000, 60000)

        fun isTransient(e: Throwable): Boolean {
            // Any error that is not a NetError counts as permanent.
            val code = (e as? NetError)?.code ?: return false
            return code in setOf("offline", "timeout", "queue_full", "outbox_full", "cancelled")
        }

        // A valid, non-empty 320x320 JPEG no larger than max bytes.
        fun isSideJpeg(b: ByteArray?, max: Int): Boolean {
            return b != null && b.isNotEmpty() && b.size <= max
                && MediaCheck.checkJpeg(b) == null
                && MediaCheck.jpegInfo(b) == MediaCheck.JpegInfo(320, 320)
        }
    }
}
