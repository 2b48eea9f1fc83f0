package com.syrodex.app.contract

/** An ongoing group call.
 *   - [groupId]: the group the call belongs to.
 *   - [callId]: the id of the call.
 *   - [video]: whether the ongoing call is a video call.
 *   - [participants]: count of members in the call. */
data class OngoingGroupCall(
    val groupId: String,
    val callId: String,
    val video: Boolean,
    val participants: Int = 0,
)
