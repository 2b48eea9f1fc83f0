package com.syrodex.app.core

/**
 * Porte de réveil CPU : demande une fenêtre de réveil de [ms]
 * millisecondes. [NONE] ne fait rien. Voir [WakeWindow].
 */
fun interface Wake {
    fun hold(ms: Long)
    /**
     * NONE ignores every hold request, whatever the duration.
     */
    companion object { val NONE = Wake { } }
}
