package com.syrodex.app.crypto

import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature

/** ECDSA P-256 SHA-256. R||S 64 octets sur le fil. */
object Sig {

    /**
     * Signature 64 octets R||S brute. Utilise SHA256withECDSAinP1363Format si le
     * provider le propose, sinon SHA256withECDSA (DER) converti en R||S.
     */
    fun signRaw(priv: PrivateKey, bytes: ByteArray): ByteArray {
        // The lazy probe runs once per process, so every call takes the same path.
        if (nativeP1363) {
            return Signature.getInstance(P1363_ALGO).run {
                initSign(priv)
                update(bytes)
                sign()
            }
        }
        val der = Signature.getInstance(DER_ALGO).run {
            initSign(priv)
            update(bytes)
            sign()
        }
        // The provider's DER output is converted, so both paths return exactly SIG_LEN bytes.
        return derToP1363(der)
    }

    fun sign(priv: PrivateKey, bytes: ByteArray): String = Codec.b64(signRaw(priv, bytes))

    /**
     * Vérifie une signature R||S de 64 octets ; toute autre taille est rejetée.
     * Le digest SHA-256 des octets signés est calculé par le provider.
     */
    fun verifyRaw(pub: PublicKey, bytes: ByteArray, sig: ByteArray): Boolean {
        // The length is checked before any provider call, which means DER-encoded signatures are
        // always rejected here.
        if (sig.size != SIG_LEN) return false
        return try {
            if (nativeP1363) {
                Signature.getInstance(P1363_ALGO).run {
                    initVerify(pub)
                    update(bytes)
                    verify(sig)
                }
            } else {
                Signature.getInstance(DER_ALGO).run {
                    initVerify(pub)
                    update(bytes)
                    verify(p1363ToDer(sig))
                }
            }
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            // Malformed input never throws from here; any failure to parse or verify returns
            // false.
            false // entrée mal formée : signature rejetée
        }
    }

    /**
     * A bad key or bad base64 also returns false instead of throwing.
     */
    fun verify(pubSpkiB64: String, bytes: ByteArray, sigB64: String): Boolean = try {
        verifyRaw(Keys.importPublic(pubSpkiB64), bytes, Codec.unb64(sigB64))
    } catch (e: GeneralSecurityException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }

    /**
     * ECDSA brut DER → R||S.
     *
     * Conversion stricte de format uniquement : les calculs sur la courbe
     * restent au provider.
     */
    fun derToP1363(der: ByteArray): ByteArray {
        require(der.size > 2 && der[0] == 0x30.toByte()) { "DER : SEQUENCE attendue" }
        var pos = 1
        val lenByte = der[pos++].toInt()
        var len = lenByte and 0xff
        // For example, 0x81 0x46 gives a length of 70. P-256 signatures fit the short form, but
        // the long form is still accepted.
        if (lenByte and 0x80 != 0) {
            // Forme longue : 1 ou 2 octets de longueur.
            val count = lenByte and 0x7f
            require(count in 1..2) { "DER : longueur invalide" }
            len = 0
            repeat(count) { len = (len shl 8) or (der[pos++].toInt() and 0xff) }
        }
        // The declared length must reach exactly the end of the array, so trailing bytes are
        // rejected.
        require(len + pos == der.size) { "DER : longueur incohérente" }
        val out = ByteArray(SIG_LEN)
        val next = readInteger(der, pos, out, 0)
        // The second INTEGER must end exactly at the end of the array.
        require(readInteger(der, next, out, HALF) == der.size) { "DER : octets en trop" }
        return out
    }

    /**
     * Lit un INTEGER DER strict, l'écrit aligné à droite sur 32 octets dans
     * [out] à partir de [offset], puis rend la position du prochain élément.
     */
    private fun readInteger(der: ByteArray, pos: Int, out: ByteArray, offset: Int): Int {
        require(pos + 2 <= der.size && der[pos] == 0x02.toByte()) { "DER : INTEGER attendu" }

        val start = pos + 2
        val len = der[pos + 1].toInt() and 0xff
        // 33 allows one leading sign byte above the 32-byte field size.
        require(len in 1..33 && start + len <= der.size) { "DER : entier de taille invalide" }

        // Seuls des octets de signe nuls en tête peuvent dépasser les 32 octets.
        var from = start
        var size = len
        // For example, 00 80 … (33 bytes) is stripped to 32 bytes. A non-zero extra byte fails the
        // next check.
        while (size > HALF && der[from] == 0.toByte()) {
            from++
            size--
        }
        require(size <= HALF) { "DER : entier trop grand pour P-256" }

        // The value is right-aligned: a 31-byte r leaves out[offset] at zero.
        der.copyInto(out, offset + HALF - size, from, from + size)
        return start + len
    }

    /** R||S → ECDSA brut DER (mêmes bornes P-256). */
    fun p1363ToDer(sig: ByteArray): ByteArray {
        require(sig.size == SIG_LEN) { "P1363 : 64 octets attendus" }
        val r = derInteger(sig, 0)
        val s = derInteger(sig, HALF)
        // At most 2 × (2 + 33) = 70 bytes, which is below 128, so a one-byte short-form length is
        // enough.
        return Codec.concat(byteArrayOf(0x30, (r.size + s.size).toByte()), r, s)
    }

    private fun derInteger(sig: ByteArray, offset: Int): ByteArray {
        var start = offset
        val end = offset + HALF
        // Leading zeros are stripped while keeping at least one byte, so a zero value encodes as
        // 02 01 00.
        while (start < end - 1 && sig[start] == 0.toByte()) start++
        val prefixZero = (sig[start].toInt() and 0x80) != 0
        val len = end - start + (if (prefixZero) 1 else 0)
        val out = ByteArray(len + 2)
        out[0] = 0x02
        out[1] = len.toByte()
        var pos = 2
        if (prefixZero) out[pos++] = 0
        sig.copyInto(out, pos, start, end)
        return out
    }

    private const val DER_ALGO = "SHA256withECDSA"
    private const val P1363_ALGO = "SHA256withECDSAinP1363Format"

    /** SHA256withECDSAinP1363Format si le provider le propose ; sinon DER + conversion manuelle. */
    private val nativeP1363: Boolean by lazy {
        try {
            Signature.getInstance(P1363_ALGO)
            true
        } catch (e: NoSuchAlgorithmException) {
            false
        }
    }
    const val SIG_LEN = 64
    private const val HALF = SIG_LEN / 2
}
