/*
 * Forwards each collected server event to the engine's inbox through its send call.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.ServerEvent
import kotlinx.coroutines.flow.FlowCollector

class ChatEngineStartCollector(private val engine: ChatEngine) : FlowCollector<ServerEvent> { override suspend fun emit(e: ServerEvent) { engine.inbox.send(e) } }
