/*
 * Any store event, whatever its kind, triggers a timer refresh on the backend. The event's content
 * is not read.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.core.StoreEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshTimersCollector(private val backend: ContainerBackend) : FlowCollector<StoreEvent> {
    override suspend fun emit(value: StoreEvent) {
        backend.refreshTimers()
    }
}
