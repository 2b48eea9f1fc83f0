/*
 * Record of an identity key, an optional DH key, dhSig and a timestamp.
 */
package com.syrodex.app.contract

data class KeyChange(val identityPub: String, val dhPub: String?, val dhSig: String, val at: Long)
