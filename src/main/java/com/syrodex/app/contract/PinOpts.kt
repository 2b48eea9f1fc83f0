package com.syrodex.app.contract

/** Options for pinning an identity. */
data class PinOpts(
    /** Require the identity id to match this. */
    val expectedId: String? = null,

    /** Mark the contact known. */
    val known: Boolean = false,
)
