package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun SyrodexNet.requestBody(
        ref: String?,
        type: String,
        body: JSONObject,
        types: List<String>,
        timeoutMs: Long,
        d: CompletableDeferred<JSONObject>,
        patient: Boolean,
    ) {
        scope.launch {
            // A null ref gets a fresh one.
            val r = ref ?: nextRef()
            // Copies body before adding type and ref, so the caller's object stays unchanged.
            val p = SyrodexNet.Pending(JSONObject(body.toString()).put("type", type).put("ref", r),
                types, r, timeoutMs, fire = false, deferred = d)
            pending.add(p)
            dispatch(p)
            // Tant qu'elle n'est pas envoyée, la requête arme un délai de file :
            // échec « offline » si elle n'est jamais partie. « send » et les
            // requêtes patientes n'en ont pas.
            if (!p.sent && type != "send" && !patient && p in pending) {
                p.qtimer =
                    scope.launch {
                        delay(timeoutMs)
                        p.qtimer = null
                        // Once sent, the request stays pending and this timer does nothing.
                        if (!p.sent) {
                            outbox.remove(p)
                            paced.remove(p)
                            pending.remove(p)
                            d.completeExceptionally(NetError("offline", "Serveur injoignable"))
                        }
                    }
            }
        }
    }
