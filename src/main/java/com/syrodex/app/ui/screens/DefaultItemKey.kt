package com.syrodex.app.ui.screens

/** Default lambda for the conversation list: returns null for every item. */
object DefaultItemKey : (Any?) -> Any? { override fun invoke(i: Any?): Any? = null }
