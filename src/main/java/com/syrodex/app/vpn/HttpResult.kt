package com.syrodex.app.vpn

import org.json.JSONObject

/** One HTTP reply: its status and its body when that is a JSON object (null otherwise). */
class HttpResult(val status: Int, val json: JSONObject?)
