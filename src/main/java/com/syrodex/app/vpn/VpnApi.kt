package com.syrodex.app.vpn

import com.syrodex.app.contract.VpnExit
import com.syrodex.app.contract.VpnServerStatus
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/** HTTP calls to the Syrodex server's VPN endpoints. */
class VpnApi(private val http: VpnHttp) {

    /**
     * POST /api/vpn/peer. Returns the raw HTTP result; [checkPeerStatus] interprets it where
     * the caller needs it.
     */
    suspend fun postPeer(base: String, exit: String, publicKey: String, timeoutMs: Int): HttpResult =
        try {
            http.request("POST", base + "/api/vpn/peer", peerBody(exit, publicKey), timeoutMs)
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation is not turned into an
            // "unreachable" error.
            throw e
        } catch (e: Exception) {
            // Transport failures (refused, timeout, DNS …) are reported as an unreachable server.
            throw VpnException("Serveur Syrodex injoignable.")
        }

    /**
     * DELETE /api/vpn/peer: up to [attempts] tries, [retryMs] between them. Returns true on the
     * first completed response whose status is 2xx..4xx; retries happen only on status ≥ 500 or
     * a thrown attempt. After the last attempt, returns whether any response was received.
     */
    suspend fun deletePeer(
        base: String,
        exit: String,
        publicKey: String,
        timeoutMs: Int,
        attempts: Int,
        retryMs: Long,
    ): Boolean {
        // The body is built once and reused for every attempt.
        val body = peerBody(exit, publicKey)
        var serverCleanupPending = false
        for (attempt in 0 until attempts) {
            val res = try {
                http.request("DELETE", base + "/api/vpn/peer", body, timeoutMs)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // A 4xx ends the retries as done, because resending the same body would get the same
            // answer; only 5xx and transport failures are retried.
            if (res != null && res.status in 200..499) return true
            // A response that reaches here is outside 200..499, yet it proves the server was
            // reached.
            if (res != null) serverCleanupPending = true
            // There is no wait after the last try: with attempts = 3 and retryMs = 1000, there are
            // at most 2 delays (2 s). With attempts ≤ 0 nothing is sent and false is returned.
            if (attempt + 1 < attempts) delay(retryMs)
        }
        return serverCleanupPending
    }

    /**
     * Read the selected exit's health once. UNREACHABLE when the status request itself fails;
     * MISSING/DOWN/UP from the exits list otherwise; UNKNOWN when the reply carries no exit list.
     * The parsed exits are returned alongside.
     */
    suspend fun exitCheck(base: String, exit: String, timeoutMs: Int): ExitCheck {
        val res = try {
            http.request("GET", base + "/api/vpn/status", null, timeoutMs)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return ExitCheck(ExitState.UNREACHABLE, null)
        }
        // An empty exits array is treated like no array, so the result is UNKNOWN with null exits.
        val exits = serverStatus(res)?.exits?.takeIf { it.isNotEmpty() }
        return ExitCheck(exitState(exits, exit), exits)
    }

    /** Public IP behind the tunnel via /api/ip — null on any failure or misparse. */
    suspend fun publicIp(base: String, timeoutMs: Int): String? {
        val res = try {
            http.request("GET", base + "/api/ip", null, timeoutMs)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
        return ipFrom(res)
    }

    companion object {
        const val MODE = "multi"

        fun peerBody(exit: String, publicKey: String): JSONObject =
            JSONObject().put("mode", MODE).put("exit", exit).put("publicKey", publicKey)

        /** Parsed /api/vpn/status reply, or null when it is not the expected shape. */
        fun serverStatus(res: HttpResult): VpnServerStatus? {
            val json = res.json
            if (json == null || res.status != 200) return null
            val double = json.opt("double")
            val exitsRaw = json.opt("exits") as? JSONArray
            // The reply counts as a status only if "double" is a boolean or "exits" is an array.
            if (double !is Boolean && exitsRaw == null) return null
            return VpnServerStatus(
                simple = json.opt("simple") == true,
                double = double == true,
                exits = VpnExits.parse(exitsRaw) ?: emptyList(),
            )
        }

        /** Null or empty exits list ⇒ UNKNOWN. */
        fun exitState(exits: List<VpnExit>?, exit: String): ExitState {
            if (exits.isNullOrEmpty()) return ExitState.UNKNOWN
            val current = exits.firstOrNull { it.id == exit } ?: return ExitState.MISSING
            // An exit whose up is null counts as DOWN.
            return if (current.up == true) ExitState.UP else ExitState.DOWN
        }

        /** The ip only for a 200 with a string ip that is a valid, short address. */
        fun ipFrom(res: HttpResult): String? {
            if (res.status != 200) return null
            val ip = (res.json?.opt("ip") as? String)?.trim() ?: return null
            return ip.takeIf { it.length <= 64 && WgValidate.ipFamily(it) != 0 }
        }

        /**
         * Error code first, then the HTTP status alone, then success.
         */
        fun checkPeerStatus(res: HttpResult) {
            // An absent or non-string "error" becomes "", which matches no code and leaves the
            // decision to the status.
            val code = res.json?.opt("error") as? String ?: ""
            when {
                // Checked first, so a 429 is reported as rate limiting even when a later code
                // would also match. A 200 carrying an error code still throws.
                code == "rate_limited" || res.status == 429 ->
                    throw VpnException("Trop de tentatives de connexion — patiente une minute.")
                code == "exit_down" ->
                    throw VpnException("Sortie indisponible, choisis-en une autre")
                code == "full" ->
                    throw VpnException("Le serveur VPN est complet — réessaie dans quelques minutes.")
                code == "unavailable" || res.status == 503 ->
                    throw VpnException("Le service VPN du serveur est indisponible — réessaie plus tard.")
                res.status == 400 || code == "bad_request" ->
                    throw VpnException("Le serveur VPN a refusé la demande.")
                res.status == 404 ->
                    throw VpnException("Ce serveur ne propose pas le VPN Syrodex.")
                res.status != 200 ->
                    throw VpnException("Le serveur VPN a répondu par une erreur (HTTP ${res.status}).")
            }
        }

        /**
         * Normalize the configured Syrodex server URL: trim, parse, scheme must be https
         * (http only for loopback hosts), no user info, drop the default port, strip the path.
         * Returns null for anything invalid.
         */
        fun normalizeServerUrl(value: String?): String? {
            val raw = value?.trim()
            if (raw.isNullOrEmpty()) return null
            val url = try {
                URI(raw)
            } catch (_: Exception) {
                return null
            }
            val scheme = url.scheme?.lowercase() ?: return null
            // Null for relative or opaque URIs. For IPv6 literals java.net.URI returns the host in
            // brackets, hence "[::1]".
            val host = url.host ?: return null
            if (url.rawUserInfo != null) return null
            val local = host == "localhost" || host == "127.0.0.1" || host == "[::1]" || host == "::1"
            val defaultPort = if (scheme == "https") 443 else 80
            if (scheme != "https" && !(scheme == "http" && local)) return null
            val port = url.port.takeIf { it != -1 && it != defaultPort }
            return buildString {
                // Path, query and fragment are never appended.
                append(scheme).append("://").append(host.lowercase())
                if (port != null) append(":").append(port)
            }
        }
    }
}
