package com.syrodex.app.ui.common

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * [PromptBox] fordert nach 80 ms den Fokus an; Fehler werden ignoriert.
 */
internal suspend fun requestPromptFocus(focus: FocusRequester) {
    delay(80L)
    // An unattached requester throws here; that is dropped and focus stays unchanged.
    runCatching { focus.requestFocus() }
}
