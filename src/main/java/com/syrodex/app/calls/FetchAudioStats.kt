package com.syrodex.app.calls

/** Relève les statistiques audio du pair. */
internal suspend fun fetchAudioStats(peer: CallCore.Peer): AudioStats? = peer.pc.audioStats()
