package com.syrodex.app.ui.screens

import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.data.UiBackend

/** Suppression du compte ; onAccountGone est appelé si le flux renvoie true. */
suspend fun deleteAccount(dialogs: Dialogs, toaster: Toaster, backend: UiBackend, onAccountGone: () -> Unit) {
    // If deleteAccountFlow throws, the exception propagates and onAccountGone is skipped.
    if (deleteAccountFlow(dialogs, toaster, backend)) {
        onAccountGone()
    }
}
