/* Part of the stand-in server (StubServer.kt): the VPN API (/api/vpn/status, /api/vpn/peer, /api/ip). Not part of the app. */
package com.syrodex.stubs

import io.ktor.server.routing.Route

fun Route.vpnRoutes(server: StubServer) {
}
