package com.syrodex.app.core

import org.json.JSONObject

/** Retry a failed or pending delivery. */
suspend fun ChatEngine.retryDeliver(conv: JSONObject, msg: JSONObject) = deliver(conv, msg)
