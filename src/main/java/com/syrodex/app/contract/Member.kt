/*
 * Group member record whose key fields default to null, so a member can exist without keys.
 */
package com.syrodex.app.contract

data class Member(
    val id: String,
    val handle: String?,
    val displayName: String,
    val role: String,
    val identityPub: String? = null,
    val dhPub: String? = null,
    val dhSig: String? = null
)
