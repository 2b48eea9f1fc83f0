/*
 * Returns the counter paired with the chat-visible flag that ChatVisibility.visible computes from
 * foreground, call and minimized state.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.ui.logic.ChatVisibility

internal suspend fun chatVisibilityPair(appForeground: Boolean, call: UiCall, callMinimized: Boolean, counter: Int): Pair<Int, Boolean> =
    counter to ChatVisibility.visible(appForeground, call, callMinimized)
