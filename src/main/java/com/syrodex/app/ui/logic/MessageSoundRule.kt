package com.syrodex.app.ui.logic

/**
 * Règle pure du son de réception d'un message. Décide SI on émet le son de message
 * entrant, selon le réglage, l'appel en cours, la conversation ouverte et visible, et
 * le délai depuis le dernier son.
 */
object MessageSoundRule {

    /** Délai min entre deux sons de réception (anti-rafale). */
    const val MIN_GAP_MS = 2000L

    /**
     * The gap is inclusive: with lastAt 1000, a message at now 3000 plays and one at 2999 doesn't.
     * A null lastAt always allows one.
     */
    fun shouldPlay(
        enabled: Boolean,
        inCall: Boolean,
        convOpenAndVisible: Boolean,
        now: Long,
        lastAt: Long?,
    ): Boolean =
        enabled && !inCall && !convOpenAndVisible && (lastAt == null || now - lastAt >= MIN_GAP_MS)

    /**
     * Lecture du réglage stocké : « activé » SAUF la valeur explicite « 0 ».
     * Tout autre contenu (ou absence de valeur) = activé.
     */
    fun enabledFrom(stored: String?): Boolean = stored != "0"
}
