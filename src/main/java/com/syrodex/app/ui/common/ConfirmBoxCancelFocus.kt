package com.syrodex.app.ui.common

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Wie [requestPromptFocus], aber nach 50 ms; fordert in [ConfirmBox] den Fokus für Abbrechen an, Fehler werden ignoriert.
 */
internal suspend fun requestCancelFocus(cancelFocus: FocusRequester) {
    // Waits so the button's requester can attach before focus is requested.
    delay(50L)
    cancelFocus.runCatching { requestFocus() }
}
