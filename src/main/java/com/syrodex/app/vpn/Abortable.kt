package com.syrodex.app.vpn

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/**
 * Runs [block] in a new scope whose Job is recorded as the session's work, after marking [session] live,
 * so the session can be aborted by cancelling that Job.
 */
internal suspend fun <T> abortable(
    controller: VpnController,
    session: VpnController.Session,
    block: suspend () -> T,
): T = coroutineScope {
    // The Job is recorded before live() so it is already set once the session counts as live.
    session.work = coroutineContext[Job]
    controller.live(session)
    block()
}
