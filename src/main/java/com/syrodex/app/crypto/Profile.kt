package com.syrodex.app.crypto

/** Profil : identifiant, clés publiques et signature de la clé DH. */
data class Profile(
    val id: String?,
    val identityPub: String?,
    val dhPub: String?,
    val dhSig: String?,
)
