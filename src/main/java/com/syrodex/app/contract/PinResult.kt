package com.syrodex.app.contract

/** Outcome of pinning an identity. */
sealed class PinResult {
    /** Pinned. */
    data class Pinned(val contact: Contact) : PinResult()

    /** A pinned identity already existed and the new key differed. */
    data class KeyChanged(val contact: Contact) : PinResult()

    /** Rejected, with the reason. */
    data class Rejected(val reason: String) : PinResult()
}
