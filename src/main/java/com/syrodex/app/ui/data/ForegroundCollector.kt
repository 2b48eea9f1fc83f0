/*
 * Pushes the flag from each (counter, flag) pair into the chat's foreground setting and ignores
 * the counter.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundCollector(private val scope: CoroutineScope) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val shown = value.second
        // Exceptions from setForeground are caught and discarded, so one failure does not end the
        // collection.
        runCatching { AppContainer.chat.setForeground(shown) }
    }
}
