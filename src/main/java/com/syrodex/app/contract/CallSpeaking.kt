/*
 * Pairs a set of peer ids with a flag for the local user, empty and false by default.
 */
package com.syrodex.app.contract

data class CallSpeaking(val peers: Set<String> = emptySet(), val me: Boolean = false)
