/*
 * Draws one row of a conversation's lazy list, either a day separator or a message bubble, with
 * long-press and retry callbacks built from the screen's state.
 */
package com.syrodex.app.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Group
import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.data.UiMe

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ConversationItem(
    items: List<Entry>,
    index: Int,
    conv: Conversation,
    group: Group?,
    context: Context,
    meState: androidx.compose.runtime.State<UiMe?>,
    backend: UiBackend,
    convId: String,
    coroutineScope: CoroutineScope,
    toaster: Toaster,
    dialogs: Dialogs,
    contactsState: androidx.compose.runtime.State<List<com.syrodex.app.contract.Contact>>,
) {
    // index must lie within items; a Day shows only its text.
    when (val entry = items[index]) {
        is Entry.Day -> DaySeparator(entry.text)
        is Entry.Msg -> {
            // Names the sender only outside "dm" conversations and only on others' non-system
            // messages; your own message gets null.
            val from = if (conv.kind != "dm" && !entry.m.mine && !entry.m.system)
                nameOf(group, meState.value, contactsState.value, entry.m.from) else null
            // remember keeps the same lambda across recompositions until a key changes, so the
            // bubble is not handed a new callback each time.
            val onLongPress: () -> Unit = remember(coroutineScope, conv, group, meState, dialogs, backend, convId, toaster, context, entry) {
                { messageMenu(coroutineScope, conv, group, dialogs, backend, convId, toaster, context, meState, entry.m) }
            }
            // Only failed messages get a retry callback; all others pass null.
            val onRetry: (() -> Unit)? = if (entry.m.failed) remember(coroutineScope, backend, toaster, entry) {
                { retry(coroutineScope, backend, toaster, entry.m.id) }
            } else null
            MessageBubble(entry.m, from, onLongPress, onRetry)
        }
    }
}
