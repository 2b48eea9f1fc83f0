/*
 * Holds a call, jid, core, group id and invite so a deferred task can later run as a no-argument
 * function passing them to rallyDue.
 */
package com.syrodex.app.calls

import org.json.JSONObject

/** Tâche différée armée par armRally. */
internal class ArmRallyCall(
    private val call: CallCore.Call,
    private val jid: String,
    private val core: CallCore,
    private val groupId: String,
    private val invite: JSONObject,
) : () -> Unit {

    override fun invoke() {
        CallCore.rallyDue(call, jid, core, groupId, invite)
    }
}
