/*
 * Sends one JSON request per call over HttpURLConnection on the IO dispatcher. ServerTrust is
 * applied before any other setting, and the result is the status plus the reply body parsed as a
 * JSON object when it parses.
 */
package com.syrodex.app.vpn

import com.syrodex.app.core.ServerTrust
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** [VpnHttp] over [HttpURLConnection], secured by [ServerTrust], run on the IO dispatcher. */
class UrlConnectionHttp(private val trust: ServerTrust = ServerTrust.DEFAULT) : VpnHttp {
    override suspend fun request(method: String, url: String, body: JSONObject?, timeoutMs: Int): HttpResult =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                trust.secure(conn)
                conn.requestMethod = method
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                // Redirects are not followed, so a 3xx status is returned as the result itself.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                // Statuses of 400 and above are read from errorStream, which may be null; in that
                // case text stays null.
                val stream = if (status >= 400) conn.errorStream else conn.inputStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
                // A body that does not parse as a JSON object gives a null body, and the status is
                // kept.
                HttpResult(status, text?.let { runCatching { JSONObject(it) }.getOrNull() })
            } finally {
                // Runs on success and on exception alike.
                conn.disconnect()
            }
        }
}
