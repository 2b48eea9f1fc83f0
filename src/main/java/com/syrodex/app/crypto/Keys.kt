package com.syrodex.app.crypto

import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/** Forme des clés : clé publique SPKI P-256, clé privée PKCS#8. */
object Keys {

    /** Identifiant utilisateur : 32 caractères hex minuscules. */
    private val userIdRe = Regex("^[0-9a-f]{32}$")

    /**
     * A null input returns false, and matches() must cover the whole string, so any surrounding
     * text fails.
     */
    fun isUserId(s: String?): Boolean = s != null && userIdRe.matches(s)

    /** Une paire EC P-256. */
    fun generateEcPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            // This named curve must match the p256 reference parameters that requireP256 compares
            // against.
            initialize(ECGenParameterSpec(CURVE))
        }.generateKeyPair()

    /** Génère identité + DH (2 paires), tout en base64. */
    fun generate(): KeyBundle {
        val identity = generateEcPair()
        val dh = generateEcPair()
        return KeyBundle(
            identityPub = Codec.b64(identity.public.encoded),
            identityPriv = Codec.b64(identity.private.encoded),
            dhPub = Codec.b64(dh.public.encoded),
            dhPriv = Codec.b64(dh.private.encoded),
        )
    }

    /**
     * Importe une clé publique SPKI **non compressée** P-256, et rien d'autre.
     * SPKI canonique non compressé = longueur fixe + préfixe fixe.
     * Lève sur entrée invalide.
     */
    fun importPublic(spkiB64: String): PublicKey {
        val der = decode(spkiB64)
        // SEQUENCE { SEQUENCE { OID ecPublicKey, OID prime256v1 }, BIT STRING(65) }
        if (der.size != P256_SPKI_LEN || !der.copyOf(P256_SPKI_PREFIX.size).contentEquals(P256_SPKI_PREFIX)) {
            throw InvalidKeySpecException("clé publique : SPKI P-256 non compressée attendue")
        }
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        // The prefix fixes the encoding, and this still checks the curve parameters as the
        // provider parsed them.
        requireP256(key)
        return key
    }

    /** Importe une clé privée PKCS#8 EC P-256. Lève sur entrée invalide. */
    fun importPrivate(pkcs8B64: String): PrivateKey {
        // Private keys get no prefix check, so requireP256 alone enforces the curve. Bad base64
        // surfaces as GeneralSecurityException through decode.
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decode(pkcs8B64)))
        requireP256(key)
        return key
    }

    fun isValidPublic(spkiB64: String?): Boolean {
        // Borne de taille avant décodage.
        if (spkiB64 == null || spkiB64.length > 400) return false
        return try {
            importPublic(spkiB64)
            true
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    /** Identifiant utilisateur : SHA-256(identityPublicKeySPKI) tronqué à 32 hex. */
    fun userIdFrom(identityPubB64: String): String =
        Codec.hex(Codec.sha256(Codec.unb64(identityPubB64))).substring(0, 32)

    fun load(bundle: KeyBundle): LoadedKeys {
        try {
            val identityPriv = importPrivate(bundle.identityPriv)
            val dhPriv = importPrivate(bundle.dhPriv)
            // Import aussi les clés publiques : on échoue tôt sur un bundle corrompu.
            importPublic(bundle.identityPub)
            importPublic(bundle.dhPub)
            return LoadedKeys(
                userId = userIdFrom(bundle.identityPub),
                identityPub = bundle.identityPub,
                dhPub = bundle.dhPub,
                identityPriv = identityPriv,
                dhPriv = dhPriv,
            )
        } catch (e: GeneralSecurityException) {
            throw CryptoException("bad_bundle", "Clés invalides", e)
        } catch (e: IllegalArgumentException) {
            // Both failure kinds map to one bad_bundle error, so callers handle a single exception
            // type.
            throw CryptoException("bad_bundle", "Clés invalides", e)
        }
    }

    private fun decode(b64: String): ByteArray = try {
        Codec.unb64(b64)
    } catch (e: IllegalArgumentException) {
        // The exception is re-wrapped so that callers catching only GeneralSecurityException also
        // reject bad base64.
        throw GeneralSecurityException("base64 invalide", e)
    }

    /**
     * Exige une clé EC sur la courbe secp256r1 exacte (courbe, générateur, ordre).
     */
    private fun requireP256(key: Key) {
        val params = (key as? ECKey)?.params ?: throw InvalidKeySpecException("clé EC attendue")
        // ECParameterSpec does not define equals, so the fields are compared one by one.
        if (params.curve != p256.curve ||
            params.generator != p256.generator ||
            params.order != p256.order
        ) {
            throw InvalidKeySpecException("courbe P-256 attendue")
        }
    }

    /** Paramètres P-256 de référence (lazy : évite un keygen à l'init de l'objet). */
    private val p256: ECParameterSpec by lazy {
        (generateEcPair().public as ECPublicKey).params
    }

    private const val CURVE = "secp256r1"

    // Préfixe SPKI P-256 non compressé (point préfixé par 0x04).
    private val P256_SPKI_PREFIX = Codec.unhex("3059301306072a8648ce3d020106082a8648ce3d03010703420004")
    private const val P256_SPKI_LEN = 91
}
