/*
 * Exports the account by passing context, dialogs, toaster and backend to exportAccountFlow.
 * Unlike the import and delete wrappers, it runs no callback afterwards.
 */
package com.syrodex.app.ui.screens

import android.content.Context

import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.data.UiBackend

/** Exportation du compte. */
suspend fun exportAccount(context: Context, dialogs: Dialogs, toaster: Toaster, backend: UiBackend) {
    exportAccountFlow(context, dialogs, toaster, backend)
}
