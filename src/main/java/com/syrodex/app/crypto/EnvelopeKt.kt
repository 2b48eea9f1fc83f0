@file:JvmName("EnvelopeKt")

package com.syrodex.app.crypto

import org.json.JSONObject

// Accès stricts aux champs JSON obligatoires : tout défaut soulève bad_envelope
// plutôt que de dégrader silencieusement.
internal fun JSONObject.str(name: String): String = (opt(name) as? String)
    ?: throw CryptoException("bad_envelope")

// Exige un nombre JSON égal à 1 (une chaîne « 1 » ne compte pas).
internal fun JSONObject.isVersion1(): Boolean = (opt("v") as? Number)?.toDouble() == 1.0
