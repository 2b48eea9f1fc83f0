package com.syrodex.app.calls

import org.webrtc.PeerConnection

/** Maps the core [IceServerSpec]s onto libwebrtc's builder, carrying the username and credential
 *  through to each server. */
fun iceServersOf(servers: List<IceServerSpec>): List<PeerConnection.IceServer> =
    servers.map { spec ->
        PeerConnection.IceServer.builder(spec.urls)
            .setUsername(spec.username)
            .setPassword(spec.credential)
            .createIceServer()
    }
