package com.syrodex.app.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Hkdf {
    private const val MAC = "HmacSHA256"

    /** Longueur du haché = longueur de sortie en octets (SHA-256 → 32). */
    private const val HASH_LEN = 32

    /**
     * Extraction (PRK) : PRK = HMAC-SHA256(sel, IKM). Sel vide → vecteur de zéros de
     * la taille du haché (RFC 5869).
     */
    fun extract(salt: ByteArray, ikm: ByteArray): ByteArray {
        val mac = Mac.getInstance(MAC)
        // Sel vide → vecteur de zéros de la taille du haché (RFC 5869).
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(HASH_LEN) else salt, MAC))
        return mac.doFinal(ikm)
    }

    /**
     * Expansion (OKM de [length] octets) :
     * T(1) = HMAC(PRK, ""‖info‖0x01) ; T(i) = HMAC(PRK, T(i-1)‖info‖i)...
     * OKM = les [length] premiers octets de T(1)‖T(2)‖…
     */
    fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The counter is a single byte running 1..255, so at most 255 blocks: 255 × 32 = 8160
        // bytes.
        require(length in 1..255 * HASH_LEN) { "HKDF : longueur invalide" }

        val mac = Mac.getInstance(MAC)
        mac.init(SecretKeySpec(prk, MAC))

        val okm = ByteArray(length)
        // With T(0) empty, the first block covers only info‖0x01.
        var t = ByteArray(0) // T(0) = vide
        var produced = 0
        var counter = 1 // compteur i de 1..255 (octet unique)
        while (produced < length) {
            mac.update(t)
            mac.update(info)
            // The require keeps counter within 1..255; 255 becomes the byte 0xFF.
            mac.update(counter.toByte())
            // doFinal also resets the Mac, so the next block starts from the same PRK.
            t = mac.doFinal()
            // Only the last block is cut short, e.g. length 40 gives 32 + 8 bytes.
            val chunk = minOf(t.size, length - produced)
            t.copyInto(okm, destinationOffset = produced, startIndex = 0, endIndex = chunk)
            produced += chunk
            counter++
        }
        return okm
    }

    /** HKDF complet en une passe (extract puis expand). */
    fun derive(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int = 32): ByteArray =
        expand(extract(salt, ikm), info, length)
}
