package com.syrodex.app.core

import org.json.JSONObject

/**
 * Group counterpart of sendDmWithTimeout: null id, 60-second timeout.
 */
internal suspend fun ChatEngine.sendGmWithTimeout(groupId: String, payload: JSONObject): String =
    sendPayloadGm(groupId, payload, id = null, ttl = SEND_CALL_TIMEOUT_SEC)
