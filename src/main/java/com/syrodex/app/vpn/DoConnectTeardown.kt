package com.syrodex.app.vpn

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Tears down [session] after a connect attempt ends: a cancelled attempt is torn down with defaults,
 * otherwise [message] and [quiet] are passed on.
 */
internal suspend fun doConnectBlockTeardown(
    controller: VpnController,
    session: VpnController.Session,
    cancelled: Boolean,
    message: String?,
    quiet: Boolean,
) {
    // Teardown runs to completion even if the hosting coroutine has been cancelled.
    withContext(NonCancellable) {
        // A cancelled attempt drops message and quiet, so teardown falls back to its defaults for
        // those.
        if (cancelled) controller.teardown(session, true)
        else controller.teardown(session, false, message, quiet)
    }
}
