/*
 * Turns an optional call port into its speaker-on flow for a flat-map step.
 */
package com.syrodex.app.ui.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class PortSpeakerFlatMap {
    suspend operator fun invoke(collector: FlowCollector<Boolean>, value: UiCallPort?) {
        // Without a port, emits false once and completes, so the speaker reads as off.
        collector.emitAll(value?.speakerOn ?: flowOf(false))
    }
}
