package com.syrodex.app.core

/** One open (or opening) WebSocket. [close] is always followed by [WsEvents.onClosed]. */
interface WsConn {
    fun send(text: String)
    fun close()
}
