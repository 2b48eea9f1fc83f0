package com.syrodex.app.crypto

import java.math.BigInteger

/**
 * Numéro de sécurité et empreinte.
 *
 * safetyNumber : 60 chiffres identité-à-identité, clés d'identité décodées du base64,
 * triées avant hachage — symétrique, stable, indépendante de la clé DH.
 */
object Fingerprint {

    // 60 chiffres (12 groupes de 5) : tranche décimale du hachage.
    private fun digits60(hash: ByteArray): String {
        // 2^256 has 78 decimal digits. Padding to 78 fixes the width before the first 60 digits
        // are taken.
        val n = BigInteger(1, hash).toString(10).padStart(78, '0').substring(0, 60)
        return n.chunked(5).joinToString(" ")
    }

    /** Tranche décimale de SHA-256(a‖b), a/b triés. */
    fun safetyNumber(identityPubA: String, identityPubB: String): String {
        // Sorting makes both parties hash the keys in the same order.
        val (a, b) = listOf(identityPubA, identityPubB).sorted()
        val hash = Codec.sha256(Codec.concat(Codec.unb64(a), Codec.unb64(b)))
        return digits60(hash)
    }

    /** Empreinte de sa propre clé : tranche décimale de SHA-256(pub décodée). */
    fun ownFingerprint(identityPub: String): String =
        digits60(Codec.sha256(Codec.unb64(identityPub)))
}
