package com.syrodex.app.core

import kotlinx.coroutines.launch

// Trame texte entrante, traitée par onText dans le scope du réseau.
internal fun SyrodexNet.connOnText(
        sock: SyrodexNet.Sock,
        text: String,
    ) {
        // Each frame gets its own coroutine; the caller never waits for onText.
        scope.launch { onText(sock, text) }
    }
