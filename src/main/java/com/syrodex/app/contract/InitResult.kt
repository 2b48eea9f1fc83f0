/*
 * Three start-up outcomes: ready, no identity, or unreadable.
 */
package com.syrodex.app.contract

sealed class InitResult {
    object Ready : InitResult()
    object NoIdentity : InitResult()
    object Unreadable : InitResult()
}
