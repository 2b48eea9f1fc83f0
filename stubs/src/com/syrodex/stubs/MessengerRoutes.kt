/* Part of the stand-in server (StubServer.kt): the messenger protocol (WebSocket /ws). Not part of the app. */
package com.syrodex.stubs

import io.ktor.server.routing.Route

fun Route.messengerRoutes(server: StubServer) {
}
