package com.syrodex.app.crypto

import java.security.PrivateKey

/** Projection décodée (non sérialisable) d'un [KeyBundle]. */
class LoadedKeys(
    val userId: String,
    val identityPub: String,
    val dhPub: String,
    val identityPriv: PrivateKey,
    val dhPriv: PrivateKey,
)
