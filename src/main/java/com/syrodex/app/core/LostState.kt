/*
 * Pairs a reason string with a saved flag and has no behaviour.
 */
package com.syrodex.app.core

data class LostState(val reason: String, val saved: Boolean)
