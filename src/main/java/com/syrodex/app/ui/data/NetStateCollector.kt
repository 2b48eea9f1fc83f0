package com.syrodex.app.ui.data

import com.syrodex.app.contract.NetState
import com.syrodex.app.ui.notify.UiNotifier
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class NetStateCollector(
    private val prev: Ref.ObjectRef<NetState?>,
    private val backend: ContainerBackend,
) : FlowCollector<NetState?> {
    override suspend fun emit(value: NetState?) {
        // Alerts only when the state changes into Replaced, so consecutive Replaced values raise
        // one alert.
        if (value == NetState.Replaced && prev.element != NetState.Replaced) {
            UiNotifier.alert(backend.app, "Syrodex", "Ce compte vient d’être ouvert sur un autre appareil.")
        }
        // Null or any other state resets prev, so a later Replaced alerts again.
        prev.element = value
    }
}
