package com.syrodex.app.core

import com.syrodex.app.crypto.Codec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Substitut [KeyWrapper] sans Keystore : enveloppe AES-GCM sous une clé
 * logicielle donnée. Format : octet de version 1, IV de 12 octets, puis
 * chiffré avec son tag.
 */
class SoftwareWrapper(key: ByteArray = Codec.randomBytes(32)) : KeyWrapper {

    private val key = SecretKeySpec(key.copyOf(), "AES")

    override fun seal(plain: ByteArray): ByteArray {
        // Fresh IV per seal; GCM must never reuse an IV under one key.
        val iv = Codec.randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Codec.concat(byteArrayOf(1), iv, cipher.doFinal(plain))
    }

    override fun open(blob: ByteArray): ByteArray {
        // Header 13 bytes plus 16-byte tag gives 29, the size of a sealed empty value.
        require(blob.size >= 29 && blob[0] == 1.toByte()) { "blob illisible" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // IV is bytes 1 to 12; ciphertext with tag starts at 13.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 1, 12))
        return cipher.doFinal(blob, 13, blob.size - 13)
    }
}
