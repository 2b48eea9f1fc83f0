/*
 * Hands a group send to sendPayloadGm and returns its result.
 */
package com.syrodex.app.core

import org.json.JSONObject

internal suspend fun ChatEngine.sendGm(groupId: String, payload: JSONObject, id: String): String = sendPayloadGm(groupId, payload, id)
