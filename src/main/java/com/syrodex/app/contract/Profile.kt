package com.syrodex.app.contract

/** A contact's profile (handle/display name). */
data class Profile(
    val id: String,
    val handle: String?,
    val displayName: String?,
    /** Their identity public key (hex), or null. */
    val identityPub: String? = null,
    /** Their key-agreement public key (hex), or null. */
    val dhPub: String? = null,
    /** The signature binding [dhPub] (null = absent). */
    val dhSig: String? = null,
)
