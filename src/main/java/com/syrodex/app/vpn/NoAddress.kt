package com.syrodex.app.vpn

/**
 * An address source that never yields an address.
 */
internal val noAddress: suspend () -> String? = { null }
