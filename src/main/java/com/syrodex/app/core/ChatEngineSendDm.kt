package com.syrodex.app.core

import org.json.JSONObject

/** Timeout in seconds for sends made on behalf of calls. */
const val SEND_CALL_TIMEOUT_SEC: Int = 60

/**
 * Sends with no fixed id and the fixed 60-second call timeout.
 */
internal suspend fun ChatEngine.sendDmWithTimeout(to: String, payload: JSONObject): String =
    sendPayloadDm(to, payload, id = null, ttl = SEND_CALL_TIMEOUT_SEC)
