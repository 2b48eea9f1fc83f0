/*
 * Chat message record where exp defaults to null and waiting and failed to false, so constructors
 * may omit them.
 */
package com.syrodex.app.contract

data class Message(
    val id: String,
    val convId: String,
    val from: String,
    val text: String,
    val ts: Long,
    val mine: Boolean,
    val status: String,
    val expiresAt: Long?,
    val system: Boolean,
    val exp: Timer? = null,
    val waiting: Boolean = false,
    val failed: Boolean = false
)
