/*
 * Tears down one VPN session: stops the driver if it was started, deletes the registered peer key
 * on the server, then clears the session and publishes a state. If stopping throws, deletion is
 * skipped and a pending record keeps the exit, key and server. Throwables escaping these steps are
 * held and rethrown only after the session is cleared.
 */
package com.syrodex.app.vpn

class VpnControllerTeardown(
    private val voluntary: Boolean, private val silent: Boolean,
    private val controller: VpnController, private val session: VpnController.Session,
    private val fast: Boolean, private val error: String?,
) {
    suspend fun run() {
        if (voluntary && !silent && controller.session === session) controller.setMessage("Déconnexion…")
        var stopped = true
        var failure: Throwable? = null
        var key: String? = null
        try {
            if (session.started) {
                // A throwing stop is caught so that cleanup continues.
                try { controller.driver.down() } catch (e: Exception) { stopped = false }
            }
            key = if (session.registered) session.publicKey else null
            if (stopped && key != null) {
                val ms = if (fast) controller.timings.shutdownUnregisterMs else controller.timings.unregisterMs
                val attempts = if (fast) 1 else controller.timings.unregisterAttempts
                // Fast mode uses the shutdown timeout and a single attempt.
                session.answeredAfter = controller.api.deletePeer(
                    session.serverUrl, session.exit, key, ms, attempts, controller.timings.unregisterRetryMs)
                key = null
            }
            if (!stopped) controller.unstopped = VpnController.Pending(session.exit, key, session.serverUrl)
        } catch (cause: Throwable) { failure = cause }
        session.publicKey = null
        // Only a session still current on the controller is cleared and reported.
        if (controller.session === session) {
            controller.session = null
            if (!silent) {
                when {
                    !stopped -> controller.setState("error", session.exit,
                        "Le tunnel WireGuard n’a pas pu être arrêté : il est peut-être encore actif — réessaie, ou redémarre Velmora.", null)
                    voluntary -> controller.setState("disconnected", null, null, null)
                    else -> controller.setState("error", session.exit,
                        error ?: "Le tunnel VPN s’est interrompu.", null)
                }
            }
        }
        if (failure != null) throw failure
    }
}
