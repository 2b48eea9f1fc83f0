package com.syrodex.app.crypto

import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Chiffrement des trames média.
 *
 * Format :
 *   frame chiffrée := prefix[1] ‖ iv[12] ‖ ct+tag[16]
 *   le 1er octet de la trame reste en clair, le reste est chiffré.
 */
class FrameCrypto(callKey: ByteArray) {

    companion object {
        const val CLEAR_BYTES = 1
        const val IV_LEN = 12
        const val TAG_LEN = 16
    }

    /**
     * Copied, so later changes to the caller's array do not affect this instance.
     */
    private val key = callKey.copyOf()
    // Compteur d'IV initialisé sur 4 octets aléatoires ; chaque IV = compteur[4] ‖ aléa[8].
    private val counter = AtomicInteger(
        Codec.randomBytes(4).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
    )

    init {
        require(key.size == 32) { "frame-crypto : clé de 32 octets attendue" }
    }

    fun nextIv(): ByteArray {
        val counterBytes = ByteArray(IV_LEN)
        // The counter is written big-endian in bytes 0–3, so 0x01020304 gives 01 02 03 04. Bytes
        // 4–11 are random. AtomicInteger gives concurrent calls distinct counter values.
        val c = counter.incrementAndGet()
        counterBytes[0] = (c ushr 24).toByte()
        counterBytes[1] = (c ushr 16).toByte()
        counterBytes[2] = (c ushr 8).toByte()
        counterBytes[3] = c.toByte()
        Codec.randomBytes(8).copyInto(counterBytes, destinationOffset = 4)
        return counterBytes
    }

    /** Chiffre une trame. Le 1er octet (payload-id) reste en clair, le reste est chiffré. */
    fun encrypt(frame: ByteArray): ByteArray? {
        // Frames of at most one byte have nothing to encrypt and pass through unchanged. decrypt
        // mirrors this.
        if (frame.size <= CLEAR_BYTES) return frame
        return try {
            encrypt(frame, nextIv())
        } catch (e: GeneralSecurityException) {
            // Encryption failure yields null instead of an exception, and callers must handle it.
            null
        }
    }

    /** Chiffre avec un IV explicite. */
    fun encrypt(frame: ByteArray, iv: ByteArray): ByteArray {
        require(iv.size == IV_LEN) { "frame-crypto : IV de $IV_LEN octets attendu" }
        if (frame.size <= CLEAR_BYTES) return frame
        val ct = Aead.encrypt(key, iv, frame.copyOfRange(CLEAR_BYTES, frame.size))
        val out = ByteArray(CLEAR_BYTES + IV_LEN + ct.size)
        frame.copyInto(out, 0, 0, CLEAR_BYTES)
        iv.copyInto(out, CLEAR_BYTES)
        ct.copyInto(out, CLEAR_BYTES + IV_LEN)
        return out
    }

    /** Déchiffre une trame reçue. null si la trame est invalide. */
    fun decrypt(frame: ByteArray): ByteArray? {
        if (frame.size <= CLEAR_BYTES) return frame
        // 1 clear byte + 12 IV + 16 tag = 29 bytes. Anything shorter cannot be authenticated.
        if (frame.size < CLEAR_BYTES + IV_LEN + TAG_LEN) return null
        val iv = frame.copyOfRange(CLEAR_BYTES, CLEAR_BYTES + IV_LEN)
        return try {
            val pt = Aead.decrypt(key, iv, frame.copyOfRange(CLEAR_BYTES + IV_LEN, frame.size))
            ByteArray(CLEAR_BYTES + pt.size).also {
                frame.copyInto(it, 0, 0, CLEAR_BYTES)
                pt.copyInto(it, CLEAR_BYTES)
            }
        } catch (e: GeneralSecurityException) {
            // Mauvaise clé ou trame altérée : la trame est ignorée.
            null
        }
    }
}
