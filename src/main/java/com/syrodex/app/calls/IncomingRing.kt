package com.syrodex.app.calls

import com.syrodex.app.contract.CallState
import com.syrodex.app.contract.CallView

/**
 * The conditions for playing the incoming ring.
 */
object IncomingRing {
    /**
     * Pure predicate: rings only in the ringing state, with a [view] that is
     * ringing and whose caller is known.
     */
    fun allowed(state: CallState, view: CallView?): Boolean =
        state is CallState.Ringing && view != null && view.ringing && !view.unknown
}
