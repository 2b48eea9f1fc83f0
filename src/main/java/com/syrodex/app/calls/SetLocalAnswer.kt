/*
 * Applies the given answer as this RtcPeer's local description.
 */
package com.syrodex.app.calls

internal suspend fun RtcPeer.setLocalAnswer(answer: Sdp) {
    setLocalDescription(answer)
}
