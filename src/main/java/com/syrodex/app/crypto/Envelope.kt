package com.syrodex.app.crypto

import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.KeyAgreement
import org.json.JSONException
import org.json.JSONObject

/**
 * Enveloppes chat chiffrées — construction et ouverture (protocole v1).
 *
 * Ouverture fail-closed : signature de l'auteur vérifiée AVANT tout déchiffrement.
 */
object Envelope {

    /**
     * Used as the HKDF info. Changing it changes every DM key and makes earlier envelopes
     * unreadable.
     */
    private const val DM_INFO = "syrodex-dm-v1"
    // Borne sur la longueur base64 d'une clé publique éphémère reçue.
    private const val MAX_KEY_B64 = 200

    // ---------------------------------------------------------------------
    // Messages directs — ECDH éphémère·statique et statique·statique, sans ratchet.
    // Une paire éphémère et un IV aléatoire de 96 bits par message.
    // ---------------------------------------------------------------------

    /** Paramètres de scellement d'un message direct. */
    class DmSealParams(
        val from: String,
        val to: String,
        val toDhPub: String,            // clé publique DH du destinataire (b64)
        val dhPriv: PrivateKey,         // clé DH statique de l'expéditeur
        val identityPriv: PrivateKey,   // clé de signature de l'expéditeur
        val id: String? = null,         // UUID imposé ; aléatoire sinon
    )

    /** Paramètres d'ouverture d'un message direct. */
    class DmOpenParams(
        val myId: String,
        val dhPriv: PrivateKey,         // clé DH statique du destinataire
        val fromDhPub: String,          // clé publique DH de l'auteur (b64)
        val fromIdentityPub: String,    // clé publique d'identité de l'auteur — vérification de signature
    )

    /** Scelle [payload] pour [p.to] ; retourne l'enveloppe à émettre. */
    fun sealDm(p: DmSealParams, payload: JSONObject): DmEnvelope = sealDm(p, payload.toString())

    fun sealDm(p: DmSealParams, payloadJson: String): DmEnvelope {
        val id = p.id ?: Codec.uuid()
        val eph = Keys.generateEcPair()
        val ephPub = Codec.b64(eph.public.encoded)
        val toPub = Keys.importPublic(p.toDhPub)
        val eEph = ecdh(eph.private, toPub)       // clé éphémère de l'auteur · clé statique du destinataire
        val aEph = ecdh(p.dhPriv, toPub)          // replie la clé statique de l'auteur
        val key = dmKey(Codec.concat(eEph, aEph), p.from, p.to)
        val iv = Codec.randomBytes(12)
        val ivB64 = Codec.b64(iv)
        /**
         * The AAD binds version, type, id, both parties, the ephemeral key and the IV. openDmText
         * rebuilds it through env.aad, which must yield this exact string or both the signature
         * and decryption fail.
         */
        val aad = listOf("1", "dm", id, p.from, p.to, ephPub, ivB64).joinToString("|")
        val ct = Codec.b64(Aead.encrypt(key, iv, Codec.utf8(payloadJson), Codec.utf8(aad)))
        /**
         * The signature covers the AAD and the base64 ciphertext text, so receivers check it on
         * the strings as transmitted, before any decoding.
         */
        val sig = Sig.sign(p.identityPriv, Codec.utf8("$aad|$ct"))
        return DmEnvelope(id, p.from, p.to, ephPub, ivB64, ct, sig)
    }

    /** Ouvre une enveloppe DM et retourne le payload en clair. Lève [CryptoException]. */
    fun openDm(env: JSONObject?, p: DmOpenParams): JSONObject = openDm(DmEnvelope.fromJson(env), p)

    fun openDm(env: DmEnvelope, p: DmOpenParams): JSONObject = parsePayload(openDmText(env, p))

    /** [openDm] sans décodage JSON. */
    fun openDmText(env: DmEnvelope, p: DmOpenParams): String {
        // Envelopes for another recipient are rejected before any signature or key work.
        if (env.to != p.myId) throw CryptoException("not_for_me")
        val aad = env.aad
        // Vérifie AVANT toute dérivation de clé (fail-closed).
        if (!Sig.verify(p.fromIdentityPub, Codec.utf8("$aad|${env.ct}"), env.sig))
            throw CryptoException("bad_signature")
        // The length bound is checked before parsing, so an oversized ephemeral key never reaches
        // importPublic.
        if (env.eph.length > MAX_KEY_B64)
            throw CryptoException("bad_envelope")
        val ephPub: PublicKey
        try {
            ephPub = Keys.importPublic(env.eph)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("bad_envelope", "Clé éphémère invalide", e)
        }
        val fromPub = Keys.importPublic(p.fromDhPub)
        // The concatenation order must match sealDm: ephemeral share first, then static share.
        // ECDH is symmetric, so each product here equals the one the sender computed.
        val eEph = ecdh(p.dhPriv, ephPub)    // replie la clé éphémère de l'auteur
        val aEph = ecdh(p.dhPriv, fromPub)   // replie la clé statique de l'auteur
        val key = dmKey(Codec.concat(eEph, aEph), env.from, env.to)
        return decryptText(key, env.iv, env.ct, aad)
    }

    /**
     * The salt hashes from then to with no separator, so both sides must pass the sender first, as
     * sealDm and openDmText do.
     */
    private fun dmKey(ikm: ByteArray, from: String, to: String): ByteArray =
        Hkdf.derive(ikm, Codec.sha256(Codec.utf8("$from$to")), Codec.utf8(DM_INFO), 32)

    // ---------------------------------------------------------------------
    // Messages de groupe — clé symétrique par groupe.
    // ---------------------------------------------------------------------

    /** Nouvelle clé de groupe : identifiant hex (8 octets) + clé base64 (32 octets). */
    fun newGroupKey(): GroupKey = GroupKey(
        Codec.hex(Codec.randomBytes(8)),
        Codec.b64(Codec.randomBytes(32)),
    )

    /** Paramètres de scellement d'un message de groupe. */
    class GmSealParams(
        val from: String,
        val group: String,
        val kid: String,
        val key: String,                // b64 (32 octets)
        val identityPriv: PrivateKey,
        val id: String? = null,
    )

    /** Paramètres d'ouverture d'un message de groupe. */
    class GmOpenParams(
        val key: String,                // b64 (32 octets)
        val fromIdentityPub: String,
    )

    /** Scelle [payload] pour le groupe [p.group] ; retourne l'enveloppe à émettre. */
    fun sealGm(p: GmSealParams, payload: JSONObject): GmEnvelope = sealGm(p, payload.toString())

    fun sealGm(p: GmSealParams, payloadJson: String): GmEnvelope {
        val id = p.id ?: Codec.uuid()
        val key = groupKeyBytes(p.key)
        val iv = Codec.randomBytes(12)
        val ivB64 = Codec.b64(iv)
        // kid and group are part of the AAD, so changing either in transit breaks the signature
        // and decryption.
        val aad = listOf("1", "gm", id, p.from, p.group, p.kid, ivB64).joinToString("|")
        val ct = Codec.b64(Aead.encrypt(key, iv, Codec.utf8(payloadJson), Codec.utf8(aad)))
        val sig = Sig.sign(p.identityPriv, Codec.utf8("$aad|$ct"))
        return GmEnvelope(id, p.from, p.group, p.kid, ivB64, ct, sig)
    }

    /** Ouvre une enveloppe de groupe et retourne le payload en clair. Lève [CryptoException]. */
    fun openGm(env: JSONObject?, p: GmOpenParams): JSONObject = openGm(GmEnvelope.fromJson(env), p)

    fun openGm(env: GmEnvelope, p: GmOpenParams): JSONObject = parsePayload(openGmText(env, p))

    /** [openGm] sans décodage JSON. */
    fun openGmText(env: GmEnvelope, p: GmOpenParams): String {
        val aad = env.aad
        // As for DMs, the author's signature is checked before the group key is even decoded.
        if (!Sig.verify(p.fromIdentityPub, Codec.utf8("$aad|${env.ct}"), env.sig))
            throw CryptoException("bad_signature")
        return decryptText(groupKeyBytes(p.key), env.iv, env.ct, aad)
    }

    // ---------------------------------------------------------------------

    private fun groupKeyBytes(keyB64: String): ByteArray {
        val key = try {
            Codec.unb64(keyB64)
        } catch (e: IllegalArgumentException) {
            throw CryptoException("bad_envelope", "Clé de groupe illisible")
        }
        // A group key must decode to exactly 32 bytes. Anything else is bad_envelope, not a
        // decryption error.
        if (key.size != 32) throw CryptoException("bad_envelope", "Clé de groupe invalide")
        return key
    }

    /**
     * Bad base64 and failed authentication both map to decrypt_failed, so callers cannot tell them
     * apart.
     */
    private fun decryptText(key: ByteArray, ivB64: String, ctB64: String, aad: String): String {
        val plain = try {
            Aead.decrypt(key, Codec.unb64(ivB64), Codec.unb64(ctB64), Codec.utf8(aad))
        } catch (e: GeneralSecurityException) {
            throw CryptoException("decrypt_failed")
        } catch (e: IllegalArgumentException) {
            // base64 malformé
            throw CryptoException("decrypt_failed")
        }
        return Codec.fromUtf8(plain)
    }

    private fun parsePayload(text: String): JSONObject {
        try {
            return JSONObject(text)
        } catch (e: JSONException) {
            throw CryptoException("decrypt_failed", "Payload illisible", e)
        }
    }

    // ECDH : secret de 32 octets, complété à gauche par des zéros s'il est plus court.
    internal fun ecdh(priv: PrivateKey, pub: PublicKey): ByteArray {
        // Secrets shorter than 32 bytes are left-padded so the concatenated IKM keeps a fixed
        // layout. For example, a 31-byte secret gets one zero byte at index 0. Longer secrets
        // throw.
        val raw = KeyAgreement.getInstance("ECDH").run { init(priv); doPhase(pub, true); generateSecret() }
        return when {
            raw.size == 32 -> raw
            raw.size < 32 -> ByteArray(32).also { raw.copyInto(it, destinationOffset = 32 - raw.size) }
            else -> throw IllegalArgumentException("ECDH : secret inattendu")
        }
    }
}
