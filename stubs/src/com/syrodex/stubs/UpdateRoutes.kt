/* Part of the stand-in server (StubServer.kt): the update origin (/download/android.json and the APK). Not part of the app. */
package com.syrodex.stubs

import io.ktor.server.routing.Route

fun Route.updateRoutes(server: StubServer) {
}
