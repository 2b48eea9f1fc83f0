/*
 * Routes each chat notice by kind. Toasts go to the backend's toast flow, message notices go to
 * onNewMessage, and alerts are shown through UiNotifier.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.core.ChatNotice
import com.syrodex.app.ui.notify.UiNotifier
import kotlinx.coroutines.flow.FlowCollector

internal class NoticeCollector(private val backend: ContainerBackend) : FlowCollector<ChatNotice> {
    override suspend fun emit(value: ChatNotice) {
        // The Boolean returned by tryEmit is ignored, so a rejected toast is dropped without
        // notice.
        when (value) {
            is ChatNotice.Toast -> backend.toastFlow.tryEmit(value.text)
            is ChatNotice.Notify -> backend.onNewMessage(value)
            is ChatNotice.Alert -> UiNotifier.alert(backend.app, value.title, value.body)
        }
    }
}
