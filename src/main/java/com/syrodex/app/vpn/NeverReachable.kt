package com.syrodex.app.vpn

/** A probe that always reports the host as unreachable. */
internal val neverReachable: suspend (String) -> Boolean = { false }
