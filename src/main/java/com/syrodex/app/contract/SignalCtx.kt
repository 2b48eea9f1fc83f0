package com.syrodex.app.contract

/**
 * Context describing a signal: its kind, the group it belongs to (if any),
 * whether it is known, and the related envelope id.
 */
data class SignalCtx(
    val kind: String,
    val group: String? = null,
    val known: Boolean = false,
    val envelopeId: String? = null,
)
