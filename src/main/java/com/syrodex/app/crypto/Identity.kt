package com.syrodex.app.crypto

import java.security.PrivateKey

object Identity {

    /** Préfixe de signature de la signature de lien de session. */
    const val AUTH_PREFIX = "syrodex-auth-v1|"

    /** Préfixe de signature de l'annonce de clé DH. */
    const val DH_PREFIX = "syrodex-dh-v1|"

    // ---- Signature de lien (auth-sig) ----
    // Nonce attendu : base64 de 32 octets.

    private val authNonceRe = Regex("^[A-Za-z0-9+/]{43}=$")

    /** Vrai si [nonce] est un nonce de challenge valide (base64 de 32 octets). */
    fun isAuthNonce(nonce: String?): Boolean {
        // 43 base64 characters plus one "=" make 44 characters, which is the encoding of exactly
        // 32 bytes.
        if (nonce == null || !authNonceRe.matches(nonce)) return false
        return try {
            Codec.unb64(nonce).size == 32
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /** Octets signés par un lien de session : UTF-8("syrodex-auth-v1|" || nonce). */
    fun authSigBytes(nonce: String): ByteArray = Codec.utf8(AUTH_PREFIX + nonce)

    /** Signe le challenge [nonce] ; lève bad_nonce si le nonce est invalide. */
    fun signAuth(identityPriv: PrivateKey, nonce: String?): String {
        if (!isAuthNonce(nonce)) throw CryptoException("bad_nonce", "Nonce de challenge invalide")
        // nonce is non-null here because isAuthNonce returns false for null.
        return Sig.sign(identityPriv, authSigBytes(nonce!!))
    }

    // ---- Signature croisée de l'annonce DH ----

    /** Octets signés par une annonce DH : UTF-8("syrodex-dh-v1|" || userId || "|" || dhPub). */
    fun dhSigBytes(userId: String, dhPub: String): ByteArray =
        Codec.utf8(DH_PREFIX + userId + "|" + dhPub)

    /** Signe l'annonce DH (userId, dhPub) avec la clé d'identité. */
    fun signDh(identityPriv: PrivateKey, userId: String, dhPub: String): String =
        Sig.sign(identityPriv, dhSigBytes(userId, dhPub))

    /** Vrai si [dhSig] couvre (userId, dhPub) sous l'identité [identityPub]. */
    fun verifyDh(identityPub: String?, userId: String, dhPub: String?, dhSig: String?): Boolean {
        if (identityPub == null || dhPub == null || dhSig == null) return false
        return Sig.verify(identityPub, dhSigBytes(userId, dhPub), dhSig)
    }

    // ---- Validation d'un profil destiné au trousseau ----

    /**
     * Renvoie null si [u] forme avec (identityPub, dhPub, dhSig) une annonce auto-prouvée :
     * id = Keys.userIdFrom(identityPub), et dhSig couvre (id, dhPub) sous identityPub
     * (ou sous [signerIdentityPub] s'il est fourni) ; sinon un code d'erreur.
     */
    fun checkProfile(u: Profile?, expectedId: String? = null, signerIdentityPub: String? = null): String? {
        if (u == null || !Keys.isUserId(u.id)) return "bad_profile"
        if (expectedId != null && u.id != expectedId) return "bad_profile"
        val idPub = u.identityPub ?: return "bad_profile"
        val dhPub = u.dhPub ?: return "bad_profile"
        val dhSig = u.dhSig ?: return "bad_profile"
        // Caps the lengths before the costlier derivation and signature work.
        if (idPub.length > 400 || dhPub.length > 400 || dhSig.length > 200) return "bad_profile"

        val derived = try {
            Keys.userIdFrom(idPub)
        } catch (e: IllegalArgumentException) {
            return "bad_user_id"
        }
        // The id must be derived from identityPub, so a profile cannot claim an id under someone
        // else's key.
        if (derived != u.id) return "bad_user_id"
        // With signerIdentityPub, another identity vouches for the DH key; otherwise the profile
        // must sign itself.
        if (!verifyDh(signerIdentityPub ?: idPub, u.id, dhPub, dhSig)) return "bad_dh_sig"
        // Runs after the signature check, so an unsigned key reports bad_dh_sig, not bad_dh_key.
        if (!Keys.isValidPublic(dhPub)) return "bad_dh_key"
        return null
    }
}
