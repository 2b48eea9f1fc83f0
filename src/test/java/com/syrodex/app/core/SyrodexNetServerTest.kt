/*
 * Exercises SyrodexNet against a StubServer over real sockets: login up to Ready, replies matched
 * to requests, error frames, envelope relay, reconnect after the server stops, and a wss
 * connection through ServerTrust. newNet gives each connection a fresh key Session and records it
 * for tearDown. server is a var because the reconnect test replaces it on the same port.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.NetState
import com.syrodex.app.contract.ServerEvent
import com.syrodex.app.crypto.Keys
import com.syrodex.stubs.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SyrodexNet over WsClient against the stand-in messenger server (real sockets). Robolectric, since
 *  kotlin.random reads android.os.Build when android-all is on the class path. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyrodexNetServerTest {
    private var server = StubServer().start()
    private val nets = mutableListOf<SyrodexNet>()

    @After fun tearDown() { nets.forEach { it.close() }; server.stop() }

    private fun newNet(): Pair<SyrodexNet, Session> {
        val s = Session.from(Keys.generate())
        return SyrodexNet(server.httpUrl, { s }).also { nets += it } to s
    }

    /**
     * Waits up to 15 s for the state to reach Online.
     */
    private suspend fun SyrodexNet.online() = withTimeout(15_000) { state.first { it == NetState.Online } }

    @Test fun authReadyRequestsErrorsAndRelay() = runBlocking {
        val (a, sa) = newNet()
        val (b, sb) = newNet()
        // UNDISPATCHED starts collecting before start, so the Ready event cannot be emitted before
        // anyone listens.
        val ready = async(start = CoroutineStart.UNDISPATCHED) { a.events.filterIsInstance<ServerEvent.Ready>().first() }
        a.start(); b.start()
        a.online(); b.online()
        // The profile in Ready carries this session's user id.
        assertEquals(sa.userId, withTimeout(5_000) { ready.await() }.profile.getString("id"))

        // A reply is matched by its ref; the handle is then found by the other account.
        val ok = a.request("profile.set", JSONObject().put("handle", "alice").put("displayName", "Alice"))
        assertEquals("alice", ok.getJSONObject("profile").getString("handle"))
        assertEquals(sa.userId, b.request("user.lookup", JSONObject().put("handle", "alice")).getJSONObject("user").getString("id"))

        // An error frame carrying the ref fails that request only.
        val taken = runCatching { b.request("profile.set", JSONObject().put("handle", "alice")) }.exceptionOrNull()
        assertEquals("handle_taken", (taken as NetError).code)
        val missing = runCatching { b.request("user.lookup", JSONObject().put("handle", "nobody")) }.exceptionOrNull()
        assertEquals("not_found", (missing as NetError).code)
        // Failed requests leave the connection ready.
        assertTrue(b.isReady)

        // send: the envelope reaches the other account exactly as written.
        val got = async(start = CoroutineStart.UNDISPATCHED) { b.events.filterIsInstance<ServerEvent.Envelope>().first() }
        val env = JSONObject().put("v", 1).put("kind", "dm").put("id", "e1").put("from", sa.userId).put("to", sb.userId).put("ct", "x/y")
        // send returns the envelope's id.
        assertEquals("e1", a.send(JSONObject().put("user", sb.userId), env, null))
        assertEquals(env.toString(), withTimeout(5_000) { got.await() }.env.toString())
    }

    @Test fun reconnectsAfterTheServerDropsTheSocket() = runBlocking {
        val (a, _) = newNet()
        a.start(); a.online()
        // The port is kept so the new server can listen where the client reconnects.
        val port = server.port
        server.stop()
        // The state must leave Online within 5 s after the server is gone.
        withTimeout(5_000) { a.state.first { it != NetState.Online } }
        server = StubServer(port).start()
        a.online()
        // The reconnected socket answers requests again.
        assertEquals("pong", a.request("ping", JSONObject()).getString("type"))
    }

    @Test fun wssGoesThroughServerTrust(): Unit = runBlocking {
        // Trusts only the stand-in's self-signed certificate, on its https port.
        val ks = KeyStore.getInstance("JKS").apply {
            // Loads the trust store file that the server writes.
            server.trustStoreFile(File.createTempFile("net-trust", ".jks")).inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        // Only this trust manager is used, so the server's self-signed certificate is accepted.
        val trust = ServerTrust({ tm }, { HttpsURLConnection.getDefaultHostnameVerifier() })
        val s = Session.from(Keys.generate())
        val net = SyrodexNet(server.httpsUrl, { s }, WsClient(trust), Wake.NONE, { 0L }, System::currentTimeMillis).also { nets += it }
        // An https server URL gives a wss socket URL.
        assertTrue(net.wsUrl.startsWith("wss://"))
        net.start(); net.online()
    }
}
