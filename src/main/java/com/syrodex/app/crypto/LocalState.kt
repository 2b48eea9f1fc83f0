/*
 * Encrypts local storage text under a random 32-byte key through Aead and wraps the IV and
 * ciphertext in JSON as base64. Each encrypt call draws its own IV, and decrypt reads that IV back
 * from the blob.
 */
package com.syrodex.app.crypto

import java.security.GeneralSecurityException

import org.json.JSONException
import org.json.JSONObject

/**
 * Blob chiffré du stockage local. Clé locale = 32 octets aléatoires ; le blob
 * est un JSON { v, iv, ct } chiffré via [Aead].
 */
object LocalState {

    fun newLocalKey(): ByteArray = Codec.randomBytes(32)

    fun newLocalKeyB64(): String = Codec.b64(newLocalKey())

    fun encrypt(key: ByteArray, text: String): String {
        // A fresh random 12-byte IV is drawn on every call and stored next to the ciphertext.
        val iv = Codec.randomBytes(12)
        val ct = Aead.encrypt(key, iv, Codec.utf8(text))
        return JSONObject()
            .put("v", 1)
            .put("iv", Codec.b64(iv))
            .put("ct", Codec.b64(ct))
            .toString()
    }

    fun decrypt(key: ByteArray, blob: String): String {
        val obj = try {
            JSONObject(blob)
        } catch (e: JSONException) {
            throw CryptoException("decrypt_failed", "Blob illisible", e)
        }
        // opt gives null for a missing key and the cast rejects non-string values, so either case
        // throws.
        val ivB64 = obj.opt("iv") as? String
            ?: throw CryptoException("decrypt_failed", "Blob invalide")
        val ctB64 = obj.opt("ct") as? String
            ?: throw CryptoException("decrypt_failed", "Blob invalide")
        return try {
            // Decoding or decryption errors of either caught type become decrypt_failed.
            Codec.fromUtf8(Aead.decrypt(key, Codec.unb64(ivB64), Codec.unb64(ctB64)))
        } catch (e: GeneralSecurityException) {
            throw CryptoException("decrypt_failed", "Déchiffrement impossible", e)
        } catch (e: IllegalArgumentException) {
            throw CryptoException("decrypt_failed", "Déchiffrement impossible", e)
        }
    }
}
