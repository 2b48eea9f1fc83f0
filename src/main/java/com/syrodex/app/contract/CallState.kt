/*
 * A sealed class, so a `when` over call states must handle every case: idle, ringing, connecting,
 * in-call with participants, and ended.
 */
package com.syrodex.app.contract

sealed class CallState {
    data object Idle : CallState()
    data class Ringing(val from: String, val media: String, val group: String?) : CallState()
    data object Connecting : CallState()
    data class InCall(
        val participants: List<CallParticipant>,
        val screenSharer: String?,
        val muted: Boolean,
        val cameraOn: Boolean,
    ) : CallState()
    data class Ended(val reason: String?) : CallState()
}
