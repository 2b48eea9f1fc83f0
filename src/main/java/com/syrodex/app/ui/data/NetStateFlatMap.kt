/*
 * Feeds a collector every NetState from AppContainer.net, whatever integer arrives.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.AppContainer
import com.syrodex.app.contract.NetState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class NetStateFlatMap {
    // la valeur ne sert que de declencheur
    suspend operator fun invoke(collector: FlowCollector<NetState>, value: Int) {
        // Suspends until that state flow completes, relaying each value in order.
        collector.emitAll(AppContainer.net.state)
    }
}
