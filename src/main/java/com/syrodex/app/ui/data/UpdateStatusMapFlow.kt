package com.syrodex.app.ui.data

import com.syrodex.app.contract.UpdateStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// --- updateStatus : map UpdateStatus->UiUpdate, current retombe sur la version courante du backend ---

internal class UpdateStatusMapFlow(
    private val source: Flow<UpdateStatus>,
    private val backend: ContainerBackend,
) : Flow<UiUpdate> {
    override suspend fun collect(collector: FlowCollector<UiUpdate>) {
        // Each collect starts a fresh collection of source; the backend's current version is read
        // at each status.
        source.collect { collector.emit(it.toUiUpdate(backend.currentVersion)) }
    }
}
