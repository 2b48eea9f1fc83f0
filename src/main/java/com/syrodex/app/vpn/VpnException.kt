/*
 * Base exception for VPN errors, carrying only a message and open to subclasses.
 */
package com.syrodex.app.vpn

open class VpnException(message: String) : Exception(message)
