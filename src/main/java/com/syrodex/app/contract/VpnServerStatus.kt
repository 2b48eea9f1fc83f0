/*
 * Pairs the simple and double flags with a list of exits that defaults to empty.
 */
package com.syrodex.app.contract

data class VpnServerStatus(
    val simple: Boolean,
    val double: Boolean,
    val exits: List<VpnExit> = emptyList(),
)
