package com.syrodex.app.ui.data

import com.syrodex.app.AppContainer
import com.syrodex.app.core.ChatNotice
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// The trigger value only restarts the relay; its content is not used.
internal suspend fun FlowCollector<ChatNotice>.relayNotices(@Suppress("UNUSED_PARAMETER") trigger: Int) {
    // This suspends while collecting chat.notices and returns only if that flow completes.
    emitAll(AppContainer.chat.notices)
}
