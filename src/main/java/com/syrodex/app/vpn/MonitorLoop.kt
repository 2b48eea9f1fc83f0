package com.syrodex.app.vpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Runs [VpnController.monitorTick] once per monitor interval while [scope] is active and [s] is still the
 * controller's current, unended session. Failures of a tick other than cancellation are ignored.
 */
internal suspend fun monitorLoop(scope: CoroutineScope, controller: VpnController, s: VpnController.Session) {
    while (true) {
        if (!scope.isActive) return
        if (s.ended || controller.session !== s) return
        delay(controller.timings.monitorMs)
        // Checked again after the delay, since the session may end or be replaced while waiting.
        if (s.ended) return
        if (controller.session !== s) return
        try {
            controller.monitorTick(s)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope still stops the loop.
            throw e
        } catch (_: Exception) {
            // A failed tick does not stop monitoring.
        }
    }
}
