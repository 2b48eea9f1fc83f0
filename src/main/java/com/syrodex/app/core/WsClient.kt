package com.syrodex.app.core

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * [WsConnector] over OkHttp, for ws:// and wss://; TLS goes through [ServerTrust] (socket factory
 * and host name check). OkHttp answers the server's pings itself and does not report them, so
 * [WsEvents.onPing] is never called from here.
 */
class WsClient(private val trust: ServerTrust) : WsConnector {

    // Built on first use, so the trust store is only loaded when a socket is opened.
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .sslSocketFactory(trust.socketFactory(), trust.trustManager)
            .hostnameVerifier(trust.hostnameVerifier())
            .build()
    }

    override fun connect(url: String, events: WsEvents): WsConn {
        // Set once onClosed has gone out; whatever OkHttp reports afterwards is dropped.
        val closed = AtomicBoolean(false)
        fun closedOnce(code: Int) { if (closed.compareAndSet(false, true)) events.onClosed(code) }
        val ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { if (!closed.get()) events.onOpen() }
            override fun onMessage(webSocket: WebSocket, text: String) { if (!closed.get()) events.onText(text) }
            // The server began the close: answer it and report the server's code.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                closedOnce(code)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { closedOnce(code) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closedOnce(1006) }
        })
        return object : WsConn {
            override fun send(text: String) { ws.send(text) }
            // Reports the close at once rather than after the server's answer, which may never come.
            override fun close() {
                if (!ws.close(1000, null)) ws.cancel()
                closedOnce(1000)
            }
        }
    }

    companion object {
        val DEFAULT: WsConnector by lazy { WsClient(ServerTrust.DEFAULT) }
    }
}
