package com.syrodex.app.ui.data

import com.syrodex.app.contract.UpdateStatus
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateStatusMapCollector(
    private val downstream: FlowCollector<UiUpdate>,
    private val backend: ContainerBackend,
) : FlowCollector<UpdateStatus> {
    override suspend fun emit(value: UpdateStatus) {
        // Null percent becomes 0; null current falls back to backend.currentVersion, read at each
        // emit.
        downstream.emit(
            UiUpdate(
                value.state,
                value.version,
                value.percent ?: 0,
                value.message,
                value.current ?: backend.currentVersion,
            ),
        )
    }
}
