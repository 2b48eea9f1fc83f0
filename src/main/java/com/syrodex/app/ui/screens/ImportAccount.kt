package com.syrodex.app.ui.screens

import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.data.UiBackend

/** Importation du compte, puis redémarrage de l'app si le flux renvoie true. */
suspend fun importAccount(dialogs: Dialogs, toaster: Toaster, backend: UiBackend, onReboot: () -> Unit) {
    // The fourth argument is always true here; on false, onReboot never runs.
    if (importAccountFlow(dialogs, toaster, backend, true)) {
        onReboot()
    }
}
