package com.syrodex.app.core

import kotlinx.coroutines.launch

// Relais de fermeture du socket vers onClose, dans le scope du réseau.
internal fun SyrodexNet.connOnClosed(
        sock: SyrodexNet.Sock,
        code: Int,
    ) {
        // Returns at once; onClose runs later as a coroutine in scope.
        scope.launch { onClose(sock, code) }
    }
