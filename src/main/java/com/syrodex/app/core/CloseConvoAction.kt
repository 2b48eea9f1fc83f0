package com.syrodex.app.core

/** Ferme la conversation si [convId] est nul, ou si elle est encore affichée. */
class CloseConvoAction(
    private val convId: String?,
    private val engine: ChatEngine,
) {

    operator fun invoke() {
        // A close for a conversation that is no longer shown leaves the current one open.
        if (convId == null || engine.current == convId) engine.current = null
    }
}
