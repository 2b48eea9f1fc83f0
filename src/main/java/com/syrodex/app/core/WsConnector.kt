package com.syrodex.app.core

/** Opens one WebSocket to [url]; every event of that socket goes to [events]. */
fun interface WsConnector {
    fun connect(url: String, events: WsEvents): WsConn
}
