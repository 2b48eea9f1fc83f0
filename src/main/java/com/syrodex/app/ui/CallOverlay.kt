package com.syrodex.app.ui

import com.syrodex.app.calls.CallEngine
import com.syrodex.app.ui.data.CallMapping
import com.syrodex.app.ui.data.UiCall
import com.syrodex.app.ui.logic.CallBar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the call screen is reduced to the call bar, and which unknown caller the user chose to
 * see. It follows the call state ([follow]) with [CallBar.minimizedFor].
 */
object CallOverlay {
    private val _minimized = MutableStateFlow(false)
    val minimized: StateFlow<Boolean> = _minimized.asStateFlow()

    /** The callId of the unknown incoming call revealed on screen (no longer parked). */
    private val _revealed = MutableStateFlow<String?>(null)
    val revealed: Flow<String?> = _revealed.asStateFlow()

    @Volatile private var last: UiCall = UiCall.Idle

    /** Applies the reduction the call type imposes; null (no call) counts as Idle. */
    fun follow(c: UiCall?) {
        val call = c ?: UiCall.Idle
        last = call
        CallBar.minimizedFor(call)?.let { _minimized.value = it }
        // A finished call forgets the revealed caller.
        if (call is UiCall.Idle) _revealed.value = null
    }

    /** Reduces the call screen to the bar. */
    fun minimize() { _minimized.value = true }

    /** Brings the call screen back; a parked unknown caller is revealed. */
    fun restore() {
        val c = last
        if (CallBar.parked(c)) _revealed.value = (c as UiCall.Ringing).callId
        _minimized.value = false
    }

    /** A call is about to start from [current]: its screen shows, whatever the bar showed. */
    fun beforeStart(current: UiCall) {
        last = current
        _minimized.value = false
    }

    /** The call engine behind the port changed: the old call's reveal no longer applies, and the
     *  overlay follows [engine]'s call. */
    fun onPortRebound(engine: CallEngine) {
        _revealed.value = null
        _minimized.value = false
        follow(CallMapping.toUi(engine.state.value, engine.view.value))
    }
}
