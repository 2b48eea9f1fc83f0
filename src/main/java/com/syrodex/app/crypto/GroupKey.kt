package com.syrodex.app.crypto

/**
 * Clé de groupe courante : identifiant `kid` + clé symétrique (b64).
 */
data class GroupKey(
    val kid: String,
    val key: String,
)
