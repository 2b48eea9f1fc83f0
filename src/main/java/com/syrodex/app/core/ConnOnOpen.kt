package com.syrodex.app.core

import kotlinx.coroutines.launch

// Relais d'ouverture du socket vers onOpen, dans le scope du réseau.
internal fun SyrodexNet.connOnOpen(sock: SyrodexNet.Sock) {
        // Returns at once; onOpen runs later as a coroutine in scope.
        scope.launch { onOpen(sock) }
    }
