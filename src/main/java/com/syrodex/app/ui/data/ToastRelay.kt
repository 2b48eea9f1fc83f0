/*
 * Relays toasts only when the port is a CallEngineBinding. For any other port it completes
 * immediately without emitting anything.
 */
package com.syrodex.app.ui.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

internal suspend fun FlowCollector<String>.relayToasts(port: UiCallPort) {
    emitAll((port as? CallEngineBinding)?.toasts ?: emptyFlow())
}
