/*
 * Sorts keys ascending by seen[key].at; a missing object or non-numeric at compares as 0.0.
 */
package com.syrodex.app.core

import org.json.JSONObject

internal class SeenAtComparator(private val seen: JSONObject) : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        compareValues(
            seen.optJSONObject(first)?.num("at") ?: 0.0,
            seen.optJSONObject(second)?.num("at") ?: 0.0,
        )
}
