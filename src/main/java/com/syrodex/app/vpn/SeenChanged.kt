/*
 * Reports whether a value differs from the one captured at construction.
 */
package com.syrodex.app.vpn

class SeenChanged(private val seen: Long) {
    suspend operator fun invoke(value: Long): Boolean = value != seen
}
