/*
 * Maps the CryptoFacade contract onto the Codec, Envelope and Fingerprint primitives. The seal and
 * open methods repack their arguments into the matching Envelope params object, and the seal
 * methods turn the resulting envelope into JSON. The object holds no state, so its calls need no
 * particular order.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.CryptoFacade
import com.syrodex.app.crypto.Codec
import com.syrodex.app.crypto.Envelope
import com.syrodex.app.crypto.Fingerprint
import org.json.JSONObject
import java.security.PrivateKey

/** The real [CryptoFacade]: thin delegation to the crypto primitives. */
object DefaultCryptoFacade : CryptoFacade {
    override fun uuid() = Codec.uuid()

    override fun sealDm(from: String, to: String, toDhPub: String, dhPriv: PrivateKey,
                        identityPriv: PrivateKey, id: String?, payload: JSONObject): JSONObject =
        Envelope.sealDm(Envelope.DmSealParams(from, to, toDhPub, dhPriv, identityPriv, id), payload).toJson()

    override fun openDm(env: JSONObject, myId: String, dhPriv: PrivateKey,
                        fromDhPub: String, fromIdentityPub: String): JSONObject =
        Envelope.openDm(env, Envelope.DmOpenParams(myId, dhPriv, fromDhPub, fromIdentityPub))

    override fun sealGm(from: String, group: String, kid: String, key: String,
                        identityPriv: PrivateKey, id: String?, payload: JSONObject): JSONObject =
        Envelope.sealGm(Envelope.GmSealParams(from, group, kid, key, identityPriv, id), payload).toJson()

    /**
     * Unlike openDm, group opening needs no DH keys: only the shared group key and the sender's
     * identity public key.
     */
    override fun openGm(env: JSONObject, key: String, fromIdentityPub: String): JSONObject =
        Envelope.openGm(env, Envelope.GmOpenParams(key, fromIdentityPub))

    /**
     * Unpacks the generated group key into a (kid, key) pair, the same two values sealGm later
     * takes as its kid and key arguments.
     */
    override fun newGroupKey(): Pair<String, String> = Envelope.newGroupKey().let { it.kid to it.key }

    override fun safetyNumber(identityPubA: String, identityPubB: String): String =
        Fingerprint.safetyNumber(identityPubA, identityPubB)
}
