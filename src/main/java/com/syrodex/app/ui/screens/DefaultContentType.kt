package com.syrodex.app.ui.screens

/** Default lambda for the search results list: returns null for every item. */
object DefaultContentType : (Any?) -> Any? { override fun invoke(t: Any?): Any? = null }
