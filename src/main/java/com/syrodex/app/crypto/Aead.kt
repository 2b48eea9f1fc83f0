package com.syrodex.app.crypto

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Chiffrement authentifié AES-256-GCM.
 *  Le tag d'authentification (128 bits) est placé en fin de sortie. */
internal object Aead {

    const val KEY_LEN = 32
    const val IV_LEN = 12
    const val TAG_LEN = 16

    private const val TRANSFORM = "AES/GCM/NoPadding"
    /**
     * 16 × 8 = 128 bits, the tag length GCMParameterSpec expects.
     */
    private const val TAG_BITS = TAG_LEN * 8

    /** Chiffre [plaintext] sous [key] (32 o) avec [iv] (12 o). [aad], si fourni,
     *  authentifie des données associées en clair. Renvoie ciphertext || tag. */
    fun encrypt(key: ByteArray, iv: ByteArray, plaintext: ByteArray, aad: ByteArray? = null): ByteArray {
        val c = init(Cipher.ENCRYPT_MODE, key, iv)
        if (aad != null) c.updateAAD(aad)
        return c.doFinal(plaintext)
    }

    /** Déchiffre [ciphertext] (ciphertext || tag). [aad] doit être identique à celui de
     *  [encrypt]. Un mauvais tag est remonté à l'appelant. */
    @Throws(GeneralSecurityException::class)
    fun decrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray, aad: ByteArray? = null): ByteArray {
        val c = init(Cipher.DECRYPT_MODE, key, iv)
        if (aad != null) c.updateAAD(aad)
        // If the tag does not match, doFinal throws AEADBadTagException, which is a
        // GeneralSecurityException. No plaintext is returned in that case.
        return c.doFinal(ciphertext)
    }

    private fun init(mode: Int, key: ByteArray, iv: ByteArray): Cipher {
        // These checks throw IllegalArgumentException, not GeneralSecurityException.
        require(key.size == KEY_LEN) { "AES-GCM : clé de 32 octets attendue" }
        require(iv.size == IV_LEN) { "AES-GCM : IV de 12 octets attendu" }
        val cipher = Cipher.getInstance(TRANSFORM)
        // Under GCM, a given key and IV pair must never encrypt two different plaintexts.
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        return cipher
    }
}
