package com.syrodex.app.core

/**
 * Events of one WebSocket, called on the client's own threads. [onClosed] comes exactly once,
 * last, whether the socket was closed by either side or failed (1006).
 */
interface WsEvents {
    fun onOpen()
    fun onText(text: String)
    fun onPing()
    fun onClosed(code: Int)
}
