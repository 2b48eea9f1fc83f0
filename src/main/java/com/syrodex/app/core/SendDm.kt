/*
 * Hands a direct-message send to sendPayloadDm and returns its result.
 */
package com.syrodex.app.core

import org.json.JSONObject

internal suspend fun ChatEngine.sendDm(to: String, payload: JSONObject, id: String): String = sendPayloadDm(to, payload, id)
