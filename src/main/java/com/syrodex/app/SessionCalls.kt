package com.syrodex.app

import com.syrodex.app.contract.SignalCtx
import org.json.JSONObject

/** What the call side needs from a session. */
interface SessionCalls {
    /** Ends the session; suspends until done. */
    suspend fun endSession(): Int
    /** Send one call signal to [to]. */
    fun sendSignal(to: String, payload: JSONObject)
    /** Route one inbound signal to the call pipeline. */
    fun onSignal(from: String, payload: JSONObject, ctx: SignalCtx, session: Int)
    /** Id of the session this view belongs to. */
    val session: Int
}
