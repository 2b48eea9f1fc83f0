/*
 * Shows an alert when the network state turns to Replaced. It remembers the previous state so that
 * only the transition into Replaced triggers the alert.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.contract.NetState
import com.syrodex.app.ui.notify.UiNotifier
import kotlinx.coroutines.flow.FlowCollector

internal class NetStateCollector(
    private val backend: ContainerBackend,
) : FlowCollector<NetState?> {
    private var prev: NetState? = null

    override suspend fun emit(value: NetState?) {
        // Repeats stay silent. For example, the sequence Replaced, Replaced, null, Replaced alerts
        // twice, on the first and the fourth emission.
        if (value == NetState.Replaced && prev != NetState.Replaced) {
            UiNotifier.alert(backend.app, "Syrodex", "Ce compte vient d’être ouvert sur un autre appareil.")
        }
        prev = value
    }
}
