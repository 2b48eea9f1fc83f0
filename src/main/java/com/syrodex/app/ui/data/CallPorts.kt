/*
 * Keeps the current call port in a shared state flow, null until register runs, plus empty default
 * flows for group calls and speaking.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.contract.CallSpeaking
import com.syrodex.app.contract.OngoingGroupCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object CallPorts {
    val port = MutableStateFlow<UiCallPort?>(null)

    // Valeurs par défaut des flux d'appel de groupe et de parole.
    internal val NO_ONGOING: StateFlow<Map<String, OngoingGroupCall>> = MutableStateFlow(emptyMap())
    internal val NO_OTHER: StateFlow<OngoingGroupCall?> = MutableStateFlow(null)
    internal val NO_SPEAKING: StateFlow<CallSpeaking> = MutableStateFlow(CallSpeaking())

    /**
     * Each call replaces the previous port, and collectors of port receive the new one.
     */
    fun register(p: UiCallPort) { port.value = p }
}
