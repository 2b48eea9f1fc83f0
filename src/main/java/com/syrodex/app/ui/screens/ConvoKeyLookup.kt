package com.syrodex.app.ui.screens

/** Maps an index to the key of the item at that index. */
class ConvoKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  /**
   * i must be a valid index into items, else this throws.
   */
  override fun invoke(i: Int): Any = key(items[i])
}
