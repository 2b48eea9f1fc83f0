/*
 * Clears the message history by handing the dialogs, toaster and backend to clearHistoryFlow.
 */
package com.syrodex.app.ui.screens

import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.data.UiBackend

/** Effacement de l'historique des messages. */
suspend fun clearHistory(dialogs: Dialogs, toaster: Toaster, backend: UiBackend) {
    // Any result of the flow is ignored.
    clearHistoryFlow(dialogs, toaster, backend)
}
