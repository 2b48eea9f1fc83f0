/*
 * Builds TURN relay credentials from a JSON object, accepting `urls` as a string or an array,
 * skipping non-string entries, and defaulting a missing username or credential to an empty string.
 */
package com.syrodex.app.contract

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.text.Regex
import kotlin.text.RegexOption

/** TURN relay credentials. */
data class TurnCreds(
    val urls: List<String>,
    val username: String,
    val credential: String,
    val ttl: Int = 3600,
) {
    companion object {
        /**
         * Matching is case-insensitive and covers the whole string, so "TURNS:host:443" is kept,
         * while "stun:host" or a bare "turn:" is dropped.
         */
        private val TURN_URL = Regex("^turns?:.+", RegexOption.IGNORE_CASE)
        fun fromJson(r: JSONObject): TurnCreds {
            val arr = ArrayList<String>()
            // `urls` may be a single string or an array of strings.
            when (val u = r.opt("urls")) {
                is JSONArray -> for (i in 0 until u.length()) (u.opt(i) as? String)?.let { arr.add(it) }
                is String -> arr.add(u)
            }
            val ttl = r.optDouble("ttl", 3600.0)
            // The ttl check replaces NaN, infinities, zero and negative values with 3600, and a
            // fractional ttl such as 90.7 is truncated to 90.
            return TurnCreds(
                // Only turn:/turns: URLs are kept.
                urls = arr.filter { it.matches(TURN_URL) },
                username = r.optString("username", ""),
                credential = r.optString("credential", ""),
                ttl = if (abs(ttl) <= Double.MAX_VALUE && ttl > 0) ttl.toInt() else 3600,
            )
        }
    }
}
