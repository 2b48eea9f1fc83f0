/*
 * Keeps a user's identity and DH private keys in memory, along with their public forms and a
 * signature over the DH public key. from builds it out of a KeyBundle via Keys.load.
 */
package com.syrodex.app.core

import com.syrodex.app.crypto.Identity
import com.syrodex.app.crypto.KeyBundle
import com.syrodex.app.crypto.Keys
import java.security.PrivateKey

class Session(
    val userId: String,
    val identityPub: String,
    val dhPub: String,
    /** Signature de dhPub par la clé d'identité. */
    val dhSig: String,
    val identityPriv: PrivateKey,
    val dhPriv: PrivateKey,
) {
    companion object {
        /**
         * dhSig is computed here with Identity.signDh over userId and dhPub, not copied from the
         * loaded keys.
         */
        fun from(bundle: KeyBundle): Session {
            val keys = Keys.load(bundle)
            return Session(
                userId = keys.userId,
                identityPub = keys.identityPub,
                dhPub = keys.dhPub,
                dhSig = Identity.signDh(keys.identityPriv, keys.userId, keys.dhPub),
                identityPriv = keys.identityPriv,
                dhPriv = keys.dhPriv,
            )
        }
    }
}
