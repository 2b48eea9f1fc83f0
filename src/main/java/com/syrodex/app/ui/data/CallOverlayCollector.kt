/*
 * Forwards each emitted call, including null, straight to CallOverlay.follow with no filtering.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.ui.CallOverlay
import kotlinx.coroutines.flow.FlowCollector

internal object CallOverlayCollector : FlowCollector<UiCall?> {
    override suspend fun emit(value: UiCall?) {
        CallOverlay.follow(value)
    }
}
