package com.syrodex.app.crypto

/** Paires de clés d'identité et DH (b64). */
data class KeyBundle(
    val identityPub: String,
    val identityPriv: String,
    val dhPub: String,
    val dhPriv: String,
)
