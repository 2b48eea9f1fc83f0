package com.syrodex.app.ui.screens

import com.syrodex.app.contract.Conversation

/**
 * A search-list entry; userId and conv may each be null.
 */
data class Item(val name: String, val handle: String, val userId: String?, val conv: Conversation?)
