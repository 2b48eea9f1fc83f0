/*
 * Connection snapshot that defaults to "disconnected", with installed true, needsPermission false
 * and every other field null.
 */
package com.syrodex.app.contract

data class VpnStatus(
    val state: String = "disconnected",
    val mode: String? = null,
    val message: String? = null,
    val since: Long? = null,
    val ipAfter: String? = null,
    val installed: Boolean = true,
    val needsPermission: Boolean = false,
    val exit: String? = null,
)
