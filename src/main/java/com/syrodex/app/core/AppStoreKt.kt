/*
 * Typed, non-throwing accessors for org.json values, plus get-or-create helpers that attach a
 * fresh empty child under a missing key.
 */
package com.syrodex.app.core

import org.json.JSONArray
import org.json.JSONObject

// Lenient JSONObject/JSONArray reads: values of the wrong type come back as null or are skipped.
fun JSONObject.objOrNew(k: String): JSONObject = optJSONObject(k) ?: JSONObject().also { put(k, it) }
/**
 * A non-array value under k is overwritten, and the returned array stays attached to this object.
 */
fun JSONObject.arrOrNew(k: String): JSONArray = optJSONArray(k) ?: JSONArray().also { put(k, it) }
fun JSONObject.keyList(): List<String> = keys().asSequence().toList()
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { opt(it) as? String }
fun JSONObject.str(k: String): String? = opt(k) as? String
/**
 * NaN or infinite numbers read as null, so longOrNull only converts finite values.
 */
fun JSONObject.num(k: String): Double? = (opt(k) as? Number)?.toDouble()?.takeIf { it.isFinite() }
fun JSONObject.longOrNull(k: String): Long? = num(k)?.toLong()
fun JSONObject.bool(k: String): Boolean = opt(k) == true
fun jsonCopy(o: JSONObject): JSONObject = JSONObject(o.toString())
