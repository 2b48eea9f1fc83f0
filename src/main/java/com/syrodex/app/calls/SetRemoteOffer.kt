/*
 * Sets the SDP text as the remote offer; null text throws NullPointerException.
 */
package com.syrodex.app.calls

internal suspend fun RtcPeer.setRemoteOffer(sdp: String?) {
    setRemoteDescription(Sdp("offer", sdp!!))
}
