/*
 * Sends text to a conversation through the backend; any Exception is caught and shown as a toast
 * instead of propagating.
 */
package com.syrodex.app.ui.screens

import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.data.UiBackend

internal suspend fun sendText(backend: UiBackend, convId: String, text: String, toaster: Toaster) {
    try {
        backend.sendText(convId, text)
    } catch (e: Exception) {
        toaster.show("Non transmis : ${e.errorOf()}")
    }
}
