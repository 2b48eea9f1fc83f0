/*
 * Waits for an outgoing invite to complete. On failure it logs the error, and unless the call
 * changed, died or the invite was cancelled, it shows a toast and finishes. On success, for a
 * non-initiator call that is still current, it arms a rally.
 */
package com.syrodex.app.calls

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun CallCore.announce(out: CallCore.Outgoing, c: CallCore.Call, jid: String, g: String, invite: JSONObject) {
        try {
            out.done.await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates.
            throw e
        } catch (e: Throwable) {
            hooks.log("[calls] invite ${codeOf(e) ?: e.message}")
            // Échec ignoré si l'appel a changé, est mort, ou si l'invitation a été annulée.
            if (call !== c || c.jid != jid || c.dead || codeOf(e) == "cancelled") return
            if (c.initiator) toast("Invitation impossible : ${codeOf(e) ?: e.message ?: "erreur"}")
            else toast(if (codeOf(e) == "no_e2e") "Chiffrement des trames indisponible"
                        else "Connexion impossible")
            finish(!c.initiator)
            return
        }
        if (call === c && c.jid == jid && !c.initiator && !c.dead) {
            armRally(c, g, jid, invite)
        }
    }
