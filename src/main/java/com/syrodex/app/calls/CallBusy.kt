package com.syrodex.app.calls

import com.syrodex.app.contract.CallState

/** Занят ли канал: активна сессия либо звонок в состоянии Ringing, Connecting или InCall. */
object CallBusy {
    /**
     * An active audio session counts as busy whatever the call state.
     */
    fun of(state: CallState, active: Boolean): Boolean = active
        || state is CallState.Ringing
        || state is CallState.Connecting
        || state is CallState.InCall
}
