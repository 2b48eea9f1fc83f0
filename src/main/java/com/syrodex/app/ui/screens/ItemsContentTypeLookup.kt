/*
 * Turns a per-entry content-type function into a lookup by list index.
 */
package com.syrodex.app.ui.screens

internal class ItemsContentTypeLookup(
    private val contentType: (Entry) -> Any,
    private val items: List<Entry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
