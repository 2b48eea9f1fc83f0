/*
 * Carries a group message header plus its ciphertext and signature, and converts it to and from
 * JSON. The aad property joins the fixed "1" and "gm" with the header fields through iv; ct and
 * sig are not part of it.
 */
package com.syrodex.app.crypto

import org.json.JSONObject

/**
 * Message de groupe (mode gm) :
 *  { v:1, kind:"gm", id, from, group, kid, iv, ct, sig }
 */
data class GmEnvelope(
    val id: String,
    val from: String,
    val group: String,
    val kid: String,
    val iv: String,
    val ct: String,
    val sig: String,
) {

    /** AAD : ["1","gm",id,from,group,kid,iv] joints par "|". */
    val aad: String
        get() = listOf("1", "gm", id, from, group, kid, iv).joinToString("|")

    /**
     * Writes the fixed v and kind keys before the seven fields.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("kind", "gm")
        .put("id", id)
        .put("from", from)
        .put("group", group)
        .put("kid", kid)
        .put("iv", iv)
        .put("ct", ct)
        .put("sig", sig)

    companion object {
        fun fromJson(env: JSONObject?): GmEnvelope {
            // The kind check uses equality, so a missing or non-string kind also fails with
            // bad_envelope.
            if (env == null || !env.isVersion1() || env.opt("kind") != "gm") {
                throw CryptoException("bad_envelope")
            }
            return GmEnvelope(
                id = env.str("id"),
                from = env.str("from"),
                group = env.str("group"),
                kid = env.str("kid"),
                iv = env.str("iv"),
                ct = env.str("ct"),
                sig = env.str("sig"),
            )
        }
    }
}
