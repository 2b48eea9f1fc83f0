/*
 * Shared byte and text helpers for the crypto layer: UTF-8 conversion, padded standard base64,
 * lowercase hex, SHA-256, UUIDs, concatenation and random bytes, the last drawn from one
 * SecureRandom held by the object.
 */
package com.syrodex.app.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/**
 * Petites conversions partagées par toute la couche crypto : texte ↔ octets,
 * base64 standard, octets aléatoires, concaténation.
 *
 * Le base64 est **standard** (avec `=` de bourrage).
 */
internal object Codec {

    private val random = SecureRandom()

    fun utf8(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)

    fun fromUtf8(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    fun b64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)

    /**
     * Whitespace is stripped before decoding so wrapped base64 still parses; other invalid input
     * makes the decoder throw IllegalArgumentException, which importAccount reports as
     * bad_passphrase.
     */
    fun unb64(s: String): ByteArray {
        val decoder = Base64.getDecoder()
        // Tolère les espaces éventuels.
        val clean = s.replace(whitespace, "")
        return decoder.decode(clean)
    }

    /** Encodage hexadécimal minuscule. */
    fun hex(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking gives 0..255, so byte 0xA7 (-89) becomes 167: 167 ushr 4 = 10 gives 'a', 167
            // and 15 = 7 gives '7'.
            val v = b.toInt() and 0xFF
            out.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return out.toString()
    }

    /** Inverse d'[hex] : des octets depuis une chaîne hexadécimale. */
    fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0) { "hex de longueur impaire" }
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            // Character.digit returns -1 for a non-hex character and also accepts upper case, so
            // "A7" and "a7" both yield 0xA7.
            val hi = Character.digit(s[i * 2], 16)
            val lo = Character.digit(s[i * 2 + 1], 16)
            require(hi >= 0 && lo >= 0) { "hex invalide" }
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    fun randomBytes(n: Int): ByteArray {
        val b = ByteArray(n)
        random.nextBytes(b)
        return b
    }

    fun uuid(): String = UUID.randomUUID().toString()

    /** Concatène plusieurs tableaux d'octets. */
    fun concat(vararg parts: ByteArray): ByteArray {
        // Sizes are summed first so out is allocated once; parts of 12 and 20 bytes give 32, the
        // second copied from offset 12.
        val total = parts.sumOf { it.size }
        val out = ByteArray(total)
        var pos = 0
        for (p in parts) {
            p.copyInto(out, pos)
            pos += p.size
        }
        return out
    }

    private val whitespace = Regex("\\s+")
    private val HEX = "0123456789abcdef".toCharArray()
}
