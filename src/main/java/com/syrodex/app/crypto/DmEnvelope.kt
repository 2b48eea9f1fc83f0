/*
 * Holds a sealed direct message as seven string fields and converts it to and from a version-1
 * JSON object tagged kind "dm"; aad joins the version, kind and every clear field except ct and
 * sig with "|" in a fixed order.
 */
package com.syrodex.app.crypto

import org.json.JSONObject

/** Message privé scellé : l'enveloppe JSON. */
data class DmEnvelope(
    val id: String,
    val from: String,
    val to: String,
    val eph: String,
    val iv: String,
    val ct: String,
    val sig: String,
) {
    /** Chaîne de données associées liant le chiffré aux champs en clair de l'enveloppe. */
    val aad: String
        get() = listOf("1", "dm", id, from, to, eph, iv).joinToString("|")

    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("kind", "dm")
        .put("id", id)
        .put("from", from)
        .put("to", to)
        .put("eph", eph)
        .put("iv", iv)
        .put("ct", ct)
        .put("sig", sig)

    companion object {
        fun fromJson(env: JSONObject?): DmEnvelope {
            // Null, a failed isVersion1 check or any kind other than "dm" all raise bad_envelope
            // before any field is read.
            if (env == null || !env.isVersion1() || env.opt("kind") != "dm"
            ) throw CryptoException("bad_envelope")
            return DmEnvelope(
                id = env.str("id"), from = env.str("from"), to = env.str("to"),
                eph = env.str("eph"), iv = env.str("iv"), ct = env.str("ct"),
                sig = env.str("sig"),
            )
        }
    }
}
