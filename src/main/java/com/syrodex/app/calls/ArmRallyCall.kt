package com.syrodex.app.calls

import org.json.JSONObject

/** Tâche différée armée par armRally. */
internal class ArmRallyCall(
    private val call: CallCore.Call,
    private val peerId: String,
    private val core: CallCore,
    private val tag: String,
    private val payload: JSONObject,
) : () -> Unit {

    /**
     * Runs when the deferred task fires, with the arguments fixed at construction.
     */
    override fun invoke() {
        CallCore.armRallyLambda1(call, peerId, core, tag, payload)
    }
}
