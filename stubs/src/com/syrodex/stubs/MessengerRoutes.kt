/* Part of the stand-in server (StubServer.kt): the messenger protocol (WebSocket /ws). Not part of the app. */
package com.syrodex.stubs

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

fun Route.messengerRoutes(server: StubServer) {
    // One messenger per started server: accounts, groups and queues live as long as it does.
    val messenger = Messenger()
    webSocket("/ws") { messenger.serve(this) }
}

/** Accounts (created at first auth), groups, and envelopes queued per user until `got`. */
private class Messenger {
    class Account(val id: String, var identityPub: String, var dhPub: String, var dhSig: String) {
        var displayName = ""
        var handle = ""
    }
    class Group(val id: String, val kind: String, var name: String) {
        val roles = LinkedHashMap<String, String>()
    }
    class Queued(val id: String, val from: String, val frame: String, val until: Long)
    class Conn(val ws: DefaultWebSocketServerSession) { var user: String? = null }

    private val lock = Mutex()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val handles = HashMap<String, String>()
    private val groups = LinkedHashMap<String, Group>()
    private val queues = HashMap<String, LinkedHashMap<String, Queued>>()
    private val online = HashMap<String, Conn>()
    private val turnSecret = ByteArray(32).also { random.nextBytes(it) }

    suspend fun serve(ws: DefaultWebSocketServerSession) {
        val c = Conn(ws)
        val nonce = b64(ByteArray(32).also { random.nextBytes(it) })
        send(c, JSONObject().put("type", "challenge").put("nonce", nonce))
        try {
            for (f in ws.incoming) {
                if (f !is Frame.Text) continue
                val text = f.readText()
                val msg = try { JSONObject(text) } catch (e: Exception) { send(c, err("bad_request", null)); continue }
                lock.withLock { handle(c, msg, text, nonce) }
            }
        } finally {
            lock.withLock { c.user?.let { if (online[it] === c) online.remove(it) } }
        }
    }

    private suspend fun handle(c: Conn, msg: JSONObject, text: String, nonce: String) {
        val type = msg.optString("type")
        val ref = msg.opt("ref")?.takeIf { it != JSONObject.NULL }?.toString()
        if (type == "auth") return auth(c, msg, nonce)
        val me = c.user ?: return send(c, err("unauthenticated", ref))
        when (type) {
            "ping" -> send(c, JSONObject().put("type", "pong").putOpt("ref", ref))
            "got" -> {
                val q = queues[me] ?: return
                msg.optJSONArray("ids")?.let { for (i in 0 until it.length()) q.remove(it.optString(i)) }
            }
            "profile.set" -> {
                val a = accounts.getValue(me)
                if (msg.has("handle")) {
                    val h = msg.optString("handle").trim().removePrefix("@").lowercase()
                    if (h.isNotEmpty() && !HANDLE.matches(h)) return send(c, err("invalid_handle", ref))
                    val owner = handles[h]
                    if (h.isNotEmpty() && owner != null && owner != me) return send(c, err("handle_taken", ref))
                    handles.remove(a.handle); a.handle = h
                    if (h.isNotEmpty()) handles[h] = me
                }
                if (msg.has("displayName")) a.displayName = msg.optString("displayName").trim().take(64)
                send(c, JSONObject().put("type", "profile.ok").put("ref", ref).put("profile", profile(a)))
            }
            "user.lookup" -> {
                val id = if (msg.has("userId")) msg.optString("userId")
                else handles[msg.optString("handle").trim().removePrefix("@").lowercase()]
                val a = accounts[id] ?: return send(c, err("not_found", ref))
                send(c, JSONObject().put("type", "user.info").put("ref", ref).put("user", user(a)))
            }
            "group.create" -> {
                val kind = if (msg.optString("kind") == "channel") "channel" else "group"
                val g = Group(hex(ByteArray(16).also { random.nextBytes(it) }), kind, msg.optString("name").trim())
                g.roles[me] = "owner"
                val ids = msg.optJSONArray("members") ?: JSONArray()
                for (i in 0 until ids.length()) {
                    val id = ids.optString(i)
                    if (id in accounts && id !in g.roles) g.roles[id] = "member"
                }
                groups[g.id] = g
                groupInfo(c, g, ref)
            }
            "group.add", "group.remove", "group.rename", "group.setRole" -> {
                val g = groups[msg.optString("groupId")] ?: return send(c, err("not_found", ref))
                val mine = g.roles[me] ?: return send(c, err("forbidden", ref))
                if (mine != "owner" && mine != "admin") return send(c, err("forbidden", ref))
                val target = msg.optString("userId")
                when (type) {
                    "group.add" -> {
                        if (target !in accounts) return send(c, err("not_found", ref))
                        g.roles.putIfAbsent(target, "member")
                    }
                    "group.remove" -> {
                        if (g.roles.remove(target) == null) return send(c, err("not_found", ref))
                        push(target, JSONObject().put("type", "group.removed").put("groupId", g.id))
                    }
                    "group.rename" -> g.name = msg.optString("name").trim()
                    else -> {
                        val role = msg.optString("role")
                        if (target !in g.roles) return send(c, err("not_found", ref))
                        if (role !in ROLES || (role == "owner" && mine != "owner")) return send(c, err("forbidden", ref))
                        g.roles[target] = role
                    }
                }
                groupInfo(c, g, ref)
            }
            "group.leave" -> {
                val g = groups[msg.optString("groupId")]
                if (g == null || g.roles.remove(me) == null) return send(c, err("not_found", ref))
                send(c, JSONObject().put("type", "group.removed").put("ref", ref).put("groupId", g.id))
                if (g.roles.isEmpty()) groups.remove(g.id)
                else for (id in g.roles.keys) push(id, JSONObject().put("type", "group.info").put("group", groupJson(g)))
            }
            "turn.creds" -> {
                // TURN REST credentials: username "<expiry>:<userId>", credential = HMAC-SHA1 of it.
                val ttl = 3600
                val username = "${System.currentTimeMillis() / 1000 + ttl}:$me"
                val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
                send(c, JSONObject().put("type", "turn.creds").put("ref", ref)
                    .put("urls", JSONArray().put("turn:localhost:3478?transport=udp").put("turn:localhost:3478?transport=tcp"))
                    .put("username", username).put("credential", b64(mac.doFinal(username.toByteArray())))
                    .put("ttl", ttl))
            }
            "revoke" -> {
                // Withdraws my envelopes that are still queued for their recipients.
                val ids = msg.optJSONArray("ids") ?: JSONArray()
                var count = 0
                for (i in 0 until minOf(ids.length(), 100)) {
                    val id = ids.optString(i)
                    var hit = false
                    for (q in queues.values) if (q[id]?.from == me) { q.remove(id); hit = true }
                    if (hit) count++
                }
                send(c, JSONObject().put("type", "revoked").put("ref", ref).put("count", count))
            }
            "send" -> {
                val env = msg.optJSONObject("envelope")
                val raw = rawValue(text, "envelope")
                val to = msg.optJSONObject("to")
                val id = env?.optString("id").orEmpty()
                if (env == null || raw == null || to == null || id.isEmpty()) return send(c, err("bad_request", ref))
                val targets = when {
                    to.has("user") -> listOf(to.optString("user")).filter { it in accounts }
                        .ifEmpty { return send(c, err("not_found", ref)) }
                    to.has("group") -> {
                        val g = groups[to.optString("group")] ?: return send(c, err("not_found", ref))
                        if (me !in g.roles) return send(c, err("forbidden", ref))
                        g.roles.keys.filter { it != me }
                    }
                    else -> return send(c, err("bad_request", ref))
                }
                val ttl = msg.optLong("ttl", 0).takeIf { it > 0 } ?: DEFAULT_TTL
                // Relayed byte for byte: the envelope's own text, not a re-encoding of it.
                val frame = "{\"type\":\"envelope\",\"envelope\":$raw}"
                for (t in targets) {
                    queues.getOrPut(t) { LinkedHashMap() }[id] = Queued(id, me, frame, System.currentTimeMillis() + ttl * 1000)
                    online[t]?.let { sendText(it, frame) }
                }
                send(c, JSONObject().put("type", "sent").put("ref", ref).put("id", id))
            }
            else -> send(c, err("unknown_type", ref))
        }
    }

    /** Verifies the challenge signature, the DH signature and the id derived from the identity key. */
    private suspend fun auth(c: Conn, msg: JSONObject, nonce: String) {
        if (c.user != null) return send(c, err("already_authenticated", null))
        val userId = msg.optString("userId")
        val idPub = msg.optString("identityPub")
        val dhPub = msg.optString("dhPub")
        val dhSig = msg.optString("dhSig")
        val key = try { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(idPub))) } catch (e: Exception) { null }
        if (key == null || userId != hex(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(idPub))).take(32)) {
            send(c, err("bad_auth", null)); c.ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "bad_auth")); return
        }
        if (!verify(key, "syrodex-auth-v1|$nonce", msg.optString("sig")) || !verify(key, "syrodex-dh-v1|$userId|$dhPub", dhSig)) {
            send(c, err("bad_signature", null)); c.ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "bad_signature")); return
        }
        val a = accounts.getOrPut(userId) { Account(userId, idPub, dhPub, dhSig) }
        a.identityPub = idPub; a.dhPub = dhPub; a.dhSig = dhSig
        c.user = userId
        // One connection per account: the one before is told it was replaced (close code 4000).
        online.put(userId, c)?.let { old -> try { old.ws.close(CloseReason(4000.toShort(), "replaced")) } catch (e: Exception) { } }
        val mine = JSONArray()
        groups.values.filter { userId in it.roles }.forEach { mine.put(groupJson(it)) }
        send(c, JSONObject().put("type", "ready").put("profile", profile(a)).put("groups", mine))
        val q = queues[userId] ?: return
        val now = System.currentTimeMillis()
        q.values.removeAll { it.until < now }
        for (e in q.values.toList()) sendText(c, e.frame)
    }

    /** The reply (with ref) to the requester, and the same group.info pushed to the other members. */
    private suspend fun groupInfo(c: Conn, g: Group, ref: String?) {
        send(c, JSONObject().put("type", "group.info").put("ref", ref).put("group", groupJson(g)))
        for (id in g.roles.keys) if (id != c.user) push(id, JSONObject().put("type", "group.info").put("group", groupJson(g)))
    }

    private fun groupJson(g: Group): JSONObject {
        val members = JSONArray()
        for ((id, role) in g.roles) members.put(user(accounts.getValue(id)).put("role", role))
        return JSONObject().put("id", g.id).put("kind", g.kind).put("name", g.name).put("members", members)
    }

    private fun profile(a: Account) = JSONObject().put("id", a.id).put("displayName", a.displayName).put("handle", a.handle)

    private fun user(a: Account) = profile(a).put("identityPub", a.identityPub).put("dhPub", a.dhPub).put("dhSig", a.dhSig)

    private fun err(code: String, ref: String?) = JSONObject().put("type", "error").put("code", code).putOpt("ref", ref)

    private suspend fun push(userId: String, msg: JSONObject) { online[userId]?.let { send(it, msg) } }

    private suspend fun send(c: Conn, msg: JSONObject) = sendText(c, msg.toString())

    private suspend fun sendText(c: Conn, text: String) { try { c.ws.send(Frame.Text(text)) } catch (e: Exception) { } }

    /** ECDSA P-256 / SHA-256 over UTF-8 [text]; [sigB64] is the raw 64-byte R‖S form. */
    private fun verify(key: PublicKey, text: String, sigB64: String): Boolean = try {
        val sig = Base64.getDecoder().decode(sigB64)
        sig.size == 64 && Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(key); update(text.toByteArray()); verify(sig)
        }
    } catch (e: Exception) { false }

    companion object {
        val HANDLE = Regex("^[a-z0-9_]{3,20}$")
        val ROLES = setOf("owner", "admin", "member")
        const val DEFAULT_TTL = 7 * 24 * 3600L

        fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

        /** The exact text of [key]'s value in the top-level object [json], or null. */
        fun rawValue(json: String, key: String): String? {
            var i = json.indexOf('{') + 1
            while (i in 1 until json.length) {
                while (i < json.length && (json[i].isWhitespace() || json[i] == ',')) i++
                if (i >= json.length || json[i] != '"') return null
                val kEnd = stringEnd(json, i)
                val k = json.substring(i + 1, kEnd)
                i = json.indexOf(':', kEnd) + 1
                while (i < json.length && json[i].isWhitespace()) i++
                val end = valueEnd(json, i)
                if (k == key) return json.substring(i, end)
                i = end
            }
            return null
        }

        private fun stringEnd(s: String, start: Int): Int {
            var i = start + 1
            while (i < s.length && s[i] != '"') i += if (s[i] == '\\') 2 else 1
            return i
        }

        private fun valueEnd(s: String, start: Int): Int {
            if (start >= s.length) return start
            if (s[start] == '"') return stringEnd(s, start) + 1
            var depth = 0
            var i = start
            while (i < s.length) {
                when (s[i]) {
                    '"' -> i = stringEnd(s, i)
                    '{', '[' -> depth++
                    '}', ']' -> { if (depth == 0) return i; depth--; if (depth == 0) return i + 1 }
                    ',' -> if (depth == 0) return i
                }
                i++
            }
            return i
        }
    }
}
