package com.syrodex.app.ui.screens

import com.syrodex.app.contract.Conversation

/**
 * Private to this file; userId and conv may each be null.
 */
private data class Item(val name: String, val handle: String, val userId: String?, val conv: Conversation?)
