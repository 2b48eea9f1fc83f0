package com.syrodex.app.ui.data

/**
 * Public self-identity as the UI shows it.
 */
data class UiMe(
    val userId: String,
    val displayName: String,
    val handle: String?,          // null when no handle is known
    val identityPub: String,      // public identity key
    val fingerprint: String,      // public key fingerprint
)
