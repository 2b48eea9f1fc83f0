/*
 * Holds one contact's handle, name, public keys, signature and known flag as one immutable value.
 */
package com.syrodex.app.contract

data class Contact(
    val id: String,
    val handle: String?,
    val displayName: String,
    val identityPub: String,
    val dhPub: String,
    val dhSig: String,
    val known: Boolean,
    val keyChange: KeyChange?,
)
