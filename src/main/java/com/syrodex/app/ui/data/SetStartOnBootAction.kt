/*
 * Sets the container's start-on-boot flag.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class SetStartOnBootAction(private val on: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any exception here is swallowed, so invoke never reports failure.
        runCatching { AppContainer.setStartOnBoot(on) }
    }
}
