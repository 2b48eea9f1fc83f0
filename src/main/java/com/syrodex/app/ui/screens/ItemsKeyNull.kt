/*
 * Function that ignores its argument and always returns null.
 */
package com.syrodex.app.ui.screens

internal val itemsKeyNull: (Any?) -> Any? = { null }
