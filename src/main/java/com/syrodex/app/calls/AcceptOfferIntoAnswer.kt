package com.syrodex.app.calls

// Crée la SDP réponse du pair.
internal suspend fun acceptOfferIntoAnswer(pc: RtcPeer): Sdp = pc.createAnswer()
