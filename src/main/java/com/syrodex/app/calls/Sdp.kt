package com.syrodex.app.calls

/** An SDP description. */
data class Sdp(val type: String, val sdp: String)
