/*
 * Declares the message crypto contract over JSON envelopes. Direct messages are sealed with the
 * sender's DH and identity private keys and the peer's DH public key, then opened with the
 * mirrored keys. Group messages use a shared key string named by a kid.
 */
package com.syrodex.app.contract

import com.syrodex.app.crypto.CryptoException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException
import org.json.JSONObject

// Crypto operations for sealing and opening direct and group messages.
interface CryptoFacade {
    fun uuid(): String
    fun newGroupKey(): Pair<String, String>
    /**
     * The id may be null, and both seal methods return the envelope as a JSONObject.
     */
    @Throws(GeneralSecurityException::class, JSONException::class)
    fun sealDm(from: String, to: String, toDhPub: String, dhPriv: PrivateKey, identityPriv: PrivateKey, id: String?, payload: JSONObject): JSONObject
    @Throws(CryptoException::class, GeneralSecurityException::class)
    fun openDm(env: JSONObject, myId: String, dhPriv: PrivateKey, fromDhPub: String, fromIdentityPub: String): JSONObject
    /**
     * Unlike sealDm, this takes no recipient key, only the group, kid, key string and the sender's
     * identity private key.
     */
    @Throws(
        CryptoException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    fun sealGm(from: String, group: String, kid: String, key: String, identityPriv: PrivateKey, id: String?, payload: JSONObject): JSONObject
    @Throws(CryptoException::class)
    fun openGm(env: JSONObject, key: String, fromIdentityPub: String): JSONObject
    fun safetyNumber(identityPubA: String, identityPubB: String): String
}
