/*
 * Turns an optional call port into its call flow for a flat-map step.
 */
package com.syrodex.app.ui.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class PortCallFlatMap {
    suspend operator fun invoke(collector: FlowCollector<UiCall>, value: UiCallPort?) {
        // A null port yields a single UiCall.Idle, then completes.
        collector.emitAll(value?.call ?: flowOf<UiCall>(UiCall.Idle))
    }
}
