/*
 * Sorts keys ascending by their number in map, treating missing or non-numeric entries as zero.
 */
package com.syrodex.app.core

import org.json.JSONObject

internal class NoteRemovedComparator(private val map: JSONObject) : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        compareValues(map.num(first) ?: 0.0, map.num(second) ?: 0.0)
}
