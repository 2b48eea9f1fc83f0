package com.syrodex.app.calls

/** Arrête le partage si celui-ci est toujours le partage exposé de l'appel courant. */
internal suspend fun stopStaleShare(core: CallCore, call: CallCore.Call, screen: ScreenMedia?) {
    // The identity checks stop a late call from ending a newer share.
    if (core.call === call && screen != null && call.screen === screen) core.stopShare()
}
