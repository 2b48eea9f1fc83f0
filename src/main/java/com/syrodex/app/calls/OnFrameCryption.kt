package com.syrodex.app.calls

/**
 * Suit l'état du chiffrement des trames du pair courant ; une seule alerte
 * est affichée par pair en cas d'échec.
 */
internal fun onFrameCryption(events: CallCore.Events, state: String, core: CallCore) {
    val peer = events.current() ?: return
    val error = if (state == "missingKey" || state == "encryptionFailed" ||
        state == "decryptionFailed" || state == "internalError") state else null
    // The same state twice, including null twice, is skipped, so logging and publishing happen
    // only on change.
    if (peer.frameError == error) return
    peer.frameError = error
    if (error != null) {
        core.hooks.log("[calls] trames $state")
        // frameWarned is never reset here, so the toast shows once per peer.
        if (!peer.frameWarned) {
            peer.frameWarned = true
            core.toast("Chiffrement des trames : échec avec ${core.labelOf(events.c, peer.id)}")
        }
    }
    core.publish()
}
