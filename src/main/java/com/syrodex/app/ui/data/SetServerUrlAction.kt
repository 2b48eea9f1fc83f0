/*
 * Applies a server URL to the container, then mirrors it into the backend.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.AppContainer

// Actions imperatives exposees en suspend
internal class SetServerUrlAction(
    private val url: String,
    private val backend: ContainerBackend,
) {
    suspend operator fun invoke() {
        if (!AppContainer.setServerUrl(url)) throw UiError("bad_url", "URL invalide")
        // Copies the container's stored value, not url, and is reached only after setServerUrl
        // accepted it.
        backend.serverUrl.value = AppContainer.serverUrl
        backend.bump()
    }
}
