/*
 * Calls refreshMe on the backend for every profile emission, including null. The emitted value
 * itself is not read.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.contract.Profile
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileRefreshCollector(private val backend: ContainerBackend) : FlowCollector<Profile?> {
    override suspend fun emit(value: Profile?) {
        backend.refreshMe()
    }
}
