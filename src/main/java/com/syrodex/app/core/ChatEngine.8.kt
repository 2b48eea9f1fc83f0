package com.syrodex.app.core

import com.syrodex.app.contract.PinResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ChatEngine(
    val store: AppStore,
    private val net: SyrodexNet,
    private val scope: CoroutineScope,
) {
    private val chain = Mutex()

    // === incoming =========================================================

    private var pendingEnvJob: Job? = null

    /** Envelopes held for a later replay, deduplicated by id and capped at 200. */
    private val pendingEnv = ArrayList<JSONObject>()

    private fun holdEnvelope(env: JSONObject) {
        val p = str(env, "id")
        if (pendingEnv.none { str(it, "id") == p }) {
            if (pendingEnv.size >= 200) pendingEnv.removeAt(0)   // bounded
            pendingEnv.add(env)
        }
        if (pendingEnvJob == null) pendingEnvJob = scope.launch {
            // The job is cleared before the lock is taken, so an envelope held during the replay
            // schedules a new replay instead of being left waiting.
            delay(Logic.retryDelay(0)); pendingEnvJob = null; chain.withLock { replayPendingEnv() }
        }
    }

    /** Feeds each held envelope through [onEnvelope] again once the network is ready. */
    private suspend fun replayPendingEnv() {
        if (pendingEnv.isEmpty() || !net.isReady()) return
        // Copying and then clearing lets onEnvelope hold an envelope again during the loop without
        // changing the list being iterated.
        val batch = pendingEnv.toList(); pendingEnv.clear()
        for (env in batch) onEnvelope(env)
    }

    // === receipt confirmation =============================================

    /** Received envelope ids awaiting confirmation; flushed in batches 250 ms
     *  after the first one is queued. */
    private val gotQueue = ArrayList<String>()
    private var gotJob: Job? = null

    private fun confirmGot(id: String) {
        if (gotQueue.size >= 5000) gotQueue.removeAt(0)   // drop the oldest when full
        gotQueue.add(id)
        if (gotJob == null) gotJob = scope.launch { delay(250); flushGot() }
    }

    private suspend fun flushGot() {
        val batch = gotQueue.toList(); gotQueue.clear()
        val ok = try { store.persist() } catch (e: Exception) { false }
        // Cleared before any rescheduling, so confirmGot can start a flush while this one
        // finishes.
        gotJob = null
        if (!ok) {
            // put the unconfirmed ids back in front of newer ones, within the cap
            gotQueue.addAll(0, batch.take(5000 - gotQueue.size))
            // A failed persist retries after 5 s, but only while the store reports ready.
            // Otherwise the ids wait for the next confirmGot.
            if (store.ready()) gotJob = scope.launch { delay(5000); flushGot() }
            return
        }
        // confirm only after the store has persisted
        net.got(batch)
        // ids queued while persisting get their own flush
        if (gotQueue.isNotEmpty()) gotJob = scope.launch { delay(250); flushGot() }
    }

    // === address book =====================================================

    /** The stored contact, or one looked up and pinned; null when the pin is rejected. */
    private suspend fun senderContact(id: String): JSONObject? {
        store.contactJson(id)?.let { return it }
        val q = JSONObject().put("userId", id)
        val r = lookupUser(q)
        if (pinVerified(r, id) is PinResult.Rejected) return null
        // The contact is read again because pinVerified may have stored it. If nothing was stored,
        // this is still null.
        return store.contactJson(id)
    }
}
