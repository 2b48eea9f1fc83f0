/*
 * Runs foreground-entry work whenever true is emitted: it clears message notifications, notifies
 * the update component, and checks the network link only once a session has started. Emitting
 * false does nothing.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.AppContainer
import com.syrodex.app.ui.notify.UiNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundEventCollector(
    private val backend: ContainerBackend,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) UiNotifier.clearMessages(backend.app)
        // update may be null, and a failure here is swallowed so the liveness check below still
        // runs.
        if (value) runCatching { AppContainer.update?.onForeground() }
        if (value && AppContainer.isSessionStarted) {
            runCatching { AppContainer.net.checkAlive() }
        }
    }
}
