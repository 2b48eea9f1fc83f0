/*
 * Performs one HTTP request with an optional JSON body and millisecond timeout.
 */
package com.syrodex.app.vpn

import org.json.JSONObject

interface VpnHttp {
    suspend fun request(method: String, url: String, body: JSONObject?, timeoutMs: Int): HttpResult
}
