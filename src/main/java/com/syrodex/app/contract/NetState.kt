/*
 * Connection states made of five cases, of which only Error carries a message string.
 */
package com.syrodex.app.contract

sealed class NetState {
    object Online : NetState()
    object Offline : NetState()
    object Replaced : NetState()
    data class Error(val msg: String) : NetState()
    object Connecting : NetState()
}
