/*
 * Stand-in for the Syrodex servers, which can't be had here: the messenger (WebSocket), the VPN API
 * and the update origin, on this machine only. Plain HTTP on one localhost port (messenger and VPN
 * API) and HTTPS with a self-signed localhost certificate on a second one (update origin); clients
 * trust that certificate through [trustStoreFile]. Not part of the app.
 */
package com.syrodex.stubs

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking

class StubServer(private val wantPort: Int = 0, private val wantTlsPort: Int = 0) {
    private val pass = PASS
    // One certificate per JVM: clients build their trust once, whichever server instance they meet.
    private val keyStore: KeyStore get() = sharedKeyStore
    private var engine: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    /** The messenger / VPN API port (http) and the update origin port (https), once started. */
    var port = 0; private set
    var tlsPort = 0; private set
    val httpUrl: String get() = "http://localhost:$port"
    val httpsUrl: String get() = "https://localhost:$tlsPort"

    fun start(): StubServer {
        val server = embeddedServer(Netty, configure = {
            connector { host = "127.0.0.1"; port = wantPort }
            sslConnector(keyStore, "localhost", { pass.toCharArray() }, { pass.toCharArray() }) {
                host = "127.0.0.1"; port = wantTlsPort
            }
        }) {
            install(WebSockets)
            routing {
                messengerRoutes(this@StubServer)
                vpnRoutes(this@StubServer)
                updateRoutes(this@StubServer)
            }
        }
        server.start(wait = false)
        val bound = runBlocking { server.engine.resolvedConnectors() }
        port = bound.first { it.type.name == "HTTP" }.port
        tlsPort = bound.first { it.type.name == "HTTPS" }.port
        engine = server
        return this
    }

    /** A JKS trust store (password "changeit") holding only this server's certificate. */
    fun trustStoreFile(dest: File): File {
        val ts = KeyStore.getInstance("JKS")
        ts.load(null, null)
        ts.setCertificateEntry("syrodex-stub", keyStore.getCertificate("localhost"))
        dest.outputStream().use { ts.store(it, "changeit".toCharArray()) }
        return dest
    }

    fun stop() {
        engine?.stop(100, 1000)
        engine = null
    }

    private companion object {
        const val PASS = "syrodex-stub"
        val sharedKeyStore: KeyStore by lazy {
            buildKeyStore {
                certificate("localhost") {
                    password = PASS
                    domains = listOf("localhost")
                }
            }
        }
    }
}

/** Runs the stand-in server until the process ends: `main [httpPort [httpsPort]]`. */
fun main(args: Array<String>) {
    val s = StubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 8443).start()
    val ts = s.trustStoreFile(File("target/stub-truststore.jks").apply { parentFile.mkdirs() })
    println("Syrodex stand-in server: messenger and VPN API ${s.httpUrl}, update origin ${s.httpsUrl}")
    println("trust store for the update origin: ${ts.absolutePath} (password changeit)")
    Thread.currentThread().join()
}
