package com.syrodex.app.contract

/**
 * Defaults leave a peer unmuted, with empty stateText and no frameError.
 */
data class CallParticipant(
    val id: String,
    val name: String,
    val connected: Boolean,
    val sharing: Boolean,
    val hasVideo: Boolean,
    // État média du pair + erreurs du pipeline de trames.
    val stateText: String = "",
    val muted: Boolean = false,
    val frameError: String? = null,
)
