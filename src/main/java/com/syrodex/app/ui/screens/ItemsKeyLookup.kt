/*
 * Maps a list index to its entry's key through the key function.
 */
package com.syrodex.app.ui.screens

internal class ItemsKeyLookup(
    private val key: (Entry) -> Any,
    private val items: List<Entry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
