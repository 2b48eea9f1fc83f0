/*
 * Contract for exchanging JSON signalling payloads with peers identified by string ids.
 */
package com.syrodex.app.contract

import org.json.JSONObject

interface CallBridge {
    fun sendSignal(to: String, payload: JSONObject)
    fun onSignal(from: String, payload: JSONObject, ctx: SignalCtx)
}
