/* Part of the stand-in server (StubServer.kt): the VPN API (/api/vpn/status, /api/vpn/peer, /api/ip). Not part of the app. */
package com.syrodex.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.SecureRandom
import java.util.Base64
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/** The VPN side of one stand-in server: its exits and the peers registered on them. */
class StubVpn {
    class Exit(val id: String, val city: String, val country: String, val cc: String,
               val lat: Double, val lon: Double, val n: Int, @Volatile var up: Boolean = true)

    class Peer(val exit: String, val publicKey: String, val host: Int)

    val exits = listOf(
        Exit("nl-ams", "Amsterdam", "Pays-Bas", "NL", 52.3676, 4.9041, 3),
        Exit("se-sto", "Stockholm", "Suède", "SE", 59.3293, 18.0686, 6),
        Exit("us-nyc", "New York", "États-Unis", "US", 40.7128, -74.0060, 4),
    )

    /** Registered peers by public key. */
    val peers = java.util.concurrent.ConcurrentHashMap<String, Peer>()

    /** Peers one exit takes (host addresses 2..capacity+1). */
    @Volatile var capacity = 250

    /** False: the VPN service is switched off (503 unavailable). */
    @Volatile var available = true

    /** POSTs allowed per minute before rate_limited. */
    @Volatile var postsPerMinute = 30
    private val posts = ArrayDeque<Long>()

    private val random = SecureRandom()
    private fun key(): String = ByteArray(32).also(random::nextBytes).let { Base64.getEncoder().encodeToString(it) }
    private val serverKeys = exits.associate { it.id to key() }

    fun exit(id: String?): Exit? = exits.firstOrNull { it.id == id }

    fun status(): JSONObject = JSONObject().put("double", true).put("exits", JSONArray().apply {
        for (e in exits) put(JSONObject().put("id", e.id).put("city", e.city).put("country", e.country)
            .put("cc", e.cc).put("lat", e.lat).put("lon", e.lon).put("up", e.up).put("n", e.n))
    })

    /** POST /api/vpn/peer: the status code and reply for [body]. */
    @Synchronized
    fun register(body: JSONObject?): Pair<HttpStatusCode, JSONObject> {
        val now = System.currentTimeMillis()
        while (posts.isNotEmpty() && now - posts.first() > 60_000) posts.removeFirst()
        if (posts.size >= postsPerMinute) return HttpStatusCode.TooManyRequests to error("rate_limited")
        posts.addLast(now)
        if (!available) return HttpStatusCode.ServiceUnavailable to error("unavailable")
        val publicKey = validKey(body) ?: return HttpStatusCode.BadRequest to error("bad_request")
        val exit = exit(body?.optString("exit")) ?: return HttpStatusCode.BadRequest to error("bad_request")
        if (!exit.up) return HttpStatusCode.Conflict to error("exit_down")
        peers[publicKey]?.let { if (it.exit != exit.id) peers.remove(publicKey) }
        val taken = peers.values.filter { it.exit == exit.id && it.publicKey != publicKey }.map { it.host }.toSet()
        val host = peers[publicKey]?.host ?: (2..capacity + 1).firstOrNull { it !in taken }
            ?: return HttpStatusCode.ServiceUnavailable to error("full")
        peers[publicKey] = Peer(exit.id, publicKey, host)
        return HttpStatusCode.OK to JSONObject()
            .put("ok", true)
            .put("address", "10.75.${exit.n}.$host/32")
            .put("serverPublicKey", serverKeys.getValue(exit.id))
            .put("endpoint", "localhost:${51820 + exit.n}")
            .put("dns", "10.75.${exit.n}.1")
            .put("allowedIPs", "0.0.0.0/0, ::/0")
            .put("presharedKey", key())
            .put("keepalive", 25)
            .put("exit", exit.id)
    }

    /** DELETE /api/vpn/peer: removes the peer named by [body]. */
    fun unregister(body: JSONObject?): Pair<HttpStatusCode, JSONObject> {
        val publicKey = validKey(body) ?: return HttpStatusCode.BadRequest to error("bad_request")
        val peer = peers[publicKey]
        if (peer == null || peer.exit != body?.optString("exit")) return HttpStatusCode.NotFound to error("not_found")
        peers.remove(publicKey)
        return HttpStatusCode.OK to JSONObject().put("ok", true)
    }

    private fun validKey(body: JSONObject?): String? {
        if (body?.optString("mode") != "multi") return null
        val k = body.optString("publicKey")
        val raw = try { Base64.getDecoder().decode(k) } catch (_: IllegalArgumentException) { return null }
        return k.takeIf { raw.size == 32 }
    }

    private fun error(code: String) = JSONObject().put("ok", false).put("error", code)
}

private val vpnOf = WeakHashMap<StubServer, StubVpn>()

/** This server's VPN state (exits, peers, refusal settings). */
val StubServer.vpn: StubVpn get() = synchronized(vpnOf) { vpnOf.getOrPut(this) { StubVpn() } }

private suspend fun ApplicationCall.json(reply: Pair<HttpStatusCode, JSONObject>) =
    respondText(reply.second.toString(), ContentType.Application.Json, reply.first)

private suspend fun ApplicationCall.body(): JSONObject? =
    try { JSONObject(receiveText()) } catch (_: Exception) { null }

fun Route.vpnRoutes(server: StubServer) {
    val vpn = server.vpn
    get("/api/vpn/status") { call.json(HttpStatusCode.OK to vpn.status()) }
    post("/api/vpn/peer") { call.json(vpn.register(call.body())) }
    delete("/api/vpn/peer") { call.json(vpn.unregister(call.body())) }
    // The caller's address as this server sees it.
    get("/api/ip") { call.json(HttpStatusCode.OK to JSONObject().put("ip", call.request.origin.remoteAddress)) }
}
