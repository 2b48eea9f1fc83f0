package com.syrodex.app.core

/**
 * Fenêtre de réveil bornée par [maxMs] : mémorise l'échéance du réveil
 * en cours pour ne pas redemander un réveil déjà couvert.
 */
class WakeWindow(private val maxMs: Long) {

    private var until = Long.MIN_VALUE

    /** Demande `ms` bornés entre 1 et le plafond, depuis [now].
     *  Renvoie la durée bornée à réveiller, ou null si la demande est
     *  déjà couverte par le réveil en cours. [held] = la plateforme
     *  TIENT déjà le réveil. */
    fun extend(now: Long, ms: Long, held: Boolean): Long? = synchronized(this) {
        // E.g. maxMs 5000, now 100, ms 9000: target 5100, returns 5000.
        val target = now + ms.coerceIn(1, maxMs)
        // Skipped only while the platform still holds the wake.
        if (held && target <= until) null
        else {
            until = target
            target - now              // ≥ 1 : ms borné ≥ 1
        }
    }
}
