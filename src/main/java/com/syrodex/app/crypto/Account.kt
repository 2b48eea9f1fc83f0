package com.syrodex.app.crypto

import java.security.GeneralSecurityException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * Export / import de compte : la paire de clés s'exporte sous une phrase
 * secrète, et se réimporte.
 *
 * Token = JSON UTF-8 `{ "iv":<b64>, "salt":<b64>, "ct":<b64> }` où `ct`
 * chiffre en AES-GCM le bundle (`{ v, identityPub, identityPriv, dhPub, dhPriv }`)
 * avec une clé dérivée de la phrase par **PBKDF2-HMAC-SHA256**.
 */
internal object Account {

    /** Nombre d'itérations PBKDF2-HMAC-SHA256. */
    const val PBKDF2_ITERATIONS = 210_000

    /**
     * 16 random bytes per export, so the same passphrase gives a different key on every export.
     * Base64 form is 24 characters, ending in "==".
     */
    private const val SALT_LEN = 16

    /** Clé AES-GCM 256 bits dérivée de [passphrase] par PBKDF2-HMAC-SHA256. */
    private fun pbkdf2Key(passphrase: String, salt: ByteArray): ByteArray {
        // 256 is the key length in bits, which gives the 32 bytes that Aead.init requires.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Runs even when derivation throws. It clears only the spec's own char copy of the
            // passphrase.
            spec.clearPassword()
        }
    }

    /**
     * Exporte [bundle] sous [passphrase] en un token (chaîne).
     */
    fun exportAccount(passphrase: String, bundle: KeyBundle): String {
        val salt = Codec.randomBytes(SALT_LEN)
        // The IV needs no separate uniqueness tracking here, because each export also draws a
        // fresh salt and so derives a fresh key.
        val iv = Codec.randomBytes(Aead.IV_LEN)
        val aesKey = pbkdf2Key(passphrase, salt)
        val bundleJson = JSONObject()
            .put("v", 1)
            .put("identityPub", bundle.identityPub)
            .put("identityPriv", bundle.identityPriv)
            .put("dhPub", bundle.dhPub)
            .put("dhPriv", bundle.dhPriv)
        // The ciphertext is the UTF-8 JSON length plus 16 tag bytes.
        val ct = Aead.encrypt(aesKey, iv, Codec.utf8(bundleJson.toString()))
        return JSONObject()
            .put("iv", Codec.b64(iv))
            .put("salt", Codec.b64(salt))
            .put("ct", Codec.b64(ct))
            .toString()
    }

    /**
     * Importe un [tokenText] exporté sous [passphrase], le charge comme identité
     * du client (cf. [Keys.load]) et renvoie le bundle.
     *
     * @throws CryptoException `bad_token` si le token est illisible ou incomplet,
     *  `bad_passphrase` si le token est corrompu ou si la phrase secrète est
     *  erronée, ou `bad_bundle` si la structure déchiffrée est inexploitable.
     */
    fun importAccount(passphrase: String, tokenText: String): KeyBundle {
        val token: JSONObject
        try {
            // Surrounding whitespace is trimmed so that a pasted token still parses.
            token = JSONObject(tokenText.trim())
        } catch (e: JSONException) {
            throw CryptoException("bad_token", "Token illisible", e)
        }
        // `as? String` turns a missing field, or a non-string one, into null. Both cases end up as
        // `bad_token`.
        val ivB64 = token.opt("iv") as? String
        val saltB64 = token.opt("salt") as? String
        val ctB64 = token.opt("ct") as? String
        if (ivB64 == null || saltB64 == null || ctB64 == null) {
            throw CryptoException("bad_token", "Token invalide")
        }

        val decrypted: ByteArray = try {
            // Key derivation runs before decryption, so a wrong passphrase costs the full 210,000
            // iterations.
            val aesKey = pbkdf2Key(passphrase, Codec.unb64(saltB64))
            // A wrong-size IV fails the `require` in Aead.init with IllegalArgumentException,
            // which is caught below.
            Aead.decrypt(aesKey, Codec.unb64(ivB64), Codec.unb64(ctB64))
        } catch (e: GeneralSecurityException) {
            throw CryptoException("bad_passphrase", "Phrase secrète incorrecte ou token corrompu", e)
        } catch (e: IllegalArgumentException) {
            // `unb64` sur un sel/IV/ct malformé : traité comme une phrase incorrecte.
            throw CryptoException("bad_passphrase", "Phrase secrète incorrecte ou token corrompu", e)
        }

        val bundle: KeyBundle
        try {
            // The bundle's "v" field is never read on import, so only the four key strings must be
            // present.
            val json = JSONObject(Codec.fromUtf8(decrypted))
            bundle = KeyBundle(
                identityPub = json.getString("identityPub"),
                identityPriv = json.getString("identityPriv"),
                dhPub = json.getString("dhPub"),
                dhPriv = json.getString("dhPriv"),
            )
        } catch (e: JSONException) {
            throw CryptoException("bad_bundle", "Clés invalides", e)
        }

        // The identity is loaded only after every check has passed. Any failure above leaves the
        // current keys unchanged.
        Keys.load(bundle)
        return bundle
    }
}
