package com.syrodex.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

// Exécute une opération bornée par la vie du pair : si le pair disparaît d'abord, l'opération est
// annulée et le résultat est null.
internal suspend fun alive(
            peer: CallCore.Peer,
            scope: CoroutineScope,
            op: suspend () -> Any?
        ): Any? {
            // The work is a child of the given scope, not of the caller.
            val work = scope.async { op() }
            return select {
                work.onAwait { it }
                // When peer.gone completes first, work is cancelled and null returned. A null op
                // result looks the same.
                peer.gone.onAwait {
                    work.cancel()
                    null
                }
            }
        }
