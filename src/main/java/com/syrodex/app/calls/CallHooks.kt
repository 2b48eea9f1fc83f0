package com.syrodex.app.calls

/** Ce que CallCore demande à la façade : toasts, sonneries, audio, service d'appel et médias publiés. */
interface CallHooks {
    fun toast(text: String)
    /** Sonnerie d'un appel entrant. */
    fun ring(title: String, body: String, caller: String, video: Boolean)
    fun stopRing()
    /** Tonalité de retour d'appel côté appelant. */
    fun ringback(on: Boolean)
    /** Tonalité de fin d'appel. */
    fun endTone()
    /** Les médias locaux vont s'ouvrir. */
    fun mediaOpening(video: Boolean)
    /** La caméra va s'ouvrir en cours d'appel. */
    fun cameraOpening()
    /** Les médias locaux sont fermés. */
    fun mediaClosed()
    /** Connexions des pairs, médias local et d'écran courants. */
    fun published(peers: Map<String, RtcPeer>, local: LocalMedia?, screen: ScreenMedia?)
    fun log(msg: String)
}
