/*
 * Copies each toast string into the backend's toast flow with a non-suspending tryEmit and ignores
 * its result.
 */
package com.syrodex.app.ui.data

import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(private val backend: ContainerBackend) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        backend.toastFlow.tryEmit(value)
    }
}
