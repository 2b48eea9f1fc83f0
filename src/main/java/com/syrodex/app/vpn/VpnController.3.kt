package com.syrodex.app.vpn

import com.syrodex.app.core.SyrodexServer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class VpnController(private val serverUrl: suspend () -> String?) {

    companion object

    private val wantLock = Any()
    @Volatile private var wanted: String? = null  // the one outstanding user request
    @Volatile private var parked: String? = null
    @Volatile private var session: Session? = null
    private val generation = AtomicInteger()
    private val kick = MutableStateFlow(0L)

    // ---- session bookkeeping ------------------------------------------------

    /** Throws [VpnCancelledException] once [s] was aborted or superseded by a newer generation. */
    internal fun live(s: Session) {
        if (s.aborted || s.generation != generation.get()) throw VpnCancelledException()
    }

    private fun cancelPending() {
        synchronized(wantLock) {
            wanted = null
            parked = null
            // Bumping the generation makes live() reject every session started before this call.
            generation.incrementAndGet()
        }
        kick()
        alert(false)
        session?.abort()
    }

    /**
     * Session-scoped work: aborting the session cancels the running block. Throws
     * [VpnCancelledException] when the session went away, so callers can tell it apart; an error
     * thrown by the work itself is re-thrown rather than masked.
     */
    private suspend fun <T : Any?> Session.abortable(block: suspend () -> T): T {
        try {
            return coroutineScope {
                val scope = this
                work = { scope.cancel() }
                // Checked after installing work, so an abort that landed before the hook existed
                // still stops the block.
                live(this@abortable)
                block()
            }
        } catch (ce: CancellationException) {
            // Cancellation caused by an abort or a newer generation becomes VpnCancelledException;
            // any other cancellation, such as the caller's own, passes through unchanged.
            if (aborted || generation != this@VpnController.generation.get()) throw VpnCancelledException()
            throw ce
        } finally {
            // Cleared so a later abort cannot cancel a scope that has already finished.
            work = null
        }
    }

    /** The configured server URL, or the default one when it is missing, invalid or forgotten. */
    private suspend fun resolveServerUrl(): String {
        val raw = try {
            serverUrl()
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; only ordinary lookup failures fall back to
            // the default URL.
            throw e
        } catch (e: Exception) {
            null
        }
        return VpnApi.normalizeServerUrl(raw)?.takeUnless { SyrodexServer.isForgotten(it) }
            ?: "https://vpn-default.example"
    }

    // =========================================================================
    // Status + alerts
    // =========================================================================

    internal fun setMessage(message: String?) {
        set { it.copy(message = message) }
    }
}
