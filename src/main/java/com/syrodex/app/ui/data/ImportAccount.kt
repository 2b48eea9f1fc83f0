/*
 * Imports the account from token and password, then refreshes timers and bumps the backend, in
 * that order. If the import throws, neither later step runs.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.AppContainer

internal suspend fun ContainerBackend.importAccountAndRefresh(token: String, pass: String) {
    AppContainer.importAccount(token, pass)
    refreshTimers()
    bump()
}
