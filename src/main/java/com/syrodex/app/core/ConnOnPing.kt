package com.syrodex.app.core

import kotlinx.coroutines.launch

// Ping du serveur : répondu par onServerPing, dans le scope du réseau.
internal fun SyrodexNet.connOnPing(sock: SyrodexNet.Sock) {
        // The caller never waits; onServerPing answers later, in scope.
        scope.launch { onServerPing(sock) }
    }
