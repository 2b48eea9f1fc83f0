/*
 * Holds one call's state as an immutable value that is compared, hashed and copied field by field.
 */
package com.syrodex.app.contract

/**
 * group, peerId and spotlight may be null; status, media and phase are plain strings with no check
 * here.
 */
data class CallView(
    val callId: String,
    val title: String,
    val status: String,
    val media: String,
    val group: String?,
    val peerId: String?,
    val unknown: Boolean,
    val ringing: Boolean,
    val phase: String,
    val muted: Boolean,
    val cameraOn: Boolean,
    val cameraToggleEnabled: Boolean,
    val sharing: Boolean,
    val sharePending: Boolean,
    val participants: List<CallParticipant>,
    val spotlight: String?,
    val startedAt: Long,
    val localVideo: Boolean,
)
