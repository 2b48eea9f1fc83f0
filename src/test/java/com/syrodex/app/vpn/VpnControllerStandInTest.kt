/*
 * Runs VpnController against a StubServer for the API and a StandInTunnel for the device tunnel,
 * with Robolectric's VpnService already prepared. Each test gets a fresh server, tunnel and
 * coroutine scope, and stop cancels the scope before stopping the server. Tests call the
 * controller's suspend methods, then check its status and exits flows, the tunnel's state and the
 * peers the server holds. Short timings let background polling and monitoring notice a dropped
 * tunnel within the 10 s waits.
 */
package com.syrodex.app.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.contract.VpnStatus
import com.syrodex.stubs.StandInTunnel
import com.syrodex.stubs.StubServer
import com.syrodex.stubs.vpn
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The VPN jobs against the stand-in server and the stand-in tunnel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnControllerStandInTest {
    private lateinit var server: StubServer
    private lateinit var tunnel: StandInTunnel
    private lateinit var scope: CoroutineScope
    private lateinit var vpn: VpnController
    private lateinit var ctx: Application

    @Before
    fun start() {
        server = StubServer().start()
        tunnel = StandInTunnel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        ctx = ApplicationProvider.getApplicationContext()
        // The user has already allowed the app to run a VPN.
        ShadowVpnService.setPrepareResult(null)
        // Timings of 50 and 100 ms keep polling and the tunnel monitor fast enough for the 10 s
        // timeouts.
        vpn = VpnController(
            AndroidVpnPlatform(ctx), tunnel, UrlConnectionHttp(), { KeyPair() }, { true },
            { server.httpUrl }, VpnTimings(pollMs = 50, monitorMs = 100), scope,
        )
    }

    @After
    fun stop() {
        // Cancelling the scope first stops the controller's background jobs before the server goes
        // away.
        scope.cancel()
        server.stop()
    }

    /**
     * Suspends on the status flow until the predicate holds, failing after 10 s.
     */
    private fun waitFor(what: (VpnStatus) -> Boolean): VpnStatus =
        runBlocking { withTimeout(10_000) { vpn.status.first(what) } }

    @Test
    fun refreshReadsTheServersExits() = runBlocking {
        assertTrue(vpn.exits.value.none { it.id == "se-sto" })
        vpn.refreshExits()
        val exits = withTimeout(10_000) { vpn.exits.first { list -> list.any { it.id == "se-sto" } } }
        // After refresh, the exits appear in this order with every one up.
        assertEquals(listOf("nl-ams", "se-sto", "us-nyc"), exits.map { it.id })
        assertTrue(exits.all { it.up == true })
    }

    @Test
    fun anExitThatIsDownIsRefused() = runBlocking {
        // The exit is marked down on the server side only; the controller learns it when
        // connecting.
        server.vpn.exit("us-nyc")!!.up = false
        vpn.connect("us-nyc")
        // connect has returned with the error already set, so no wait is needed.
        assertEquals("error", vpn.status.value.state)
        assertEquals(VpnMessages.EXIT_DOWN, vpn.status.value.message)
        assertFalse(tunnel.isUp())
        // A refused exit leaves no tunnel up and no peer registered on the server.
        assertTrue(server.vpn.peers.isEmpty())
    }

    @Test
    fun aLostTunnelIsTornDownWithItsMessage() = runBlocking {
        vpn.connect("nl-ams")
        tunnel.dropExternally()
        // A tunnel dropped from outside ends in REVOKED, and the controller removes its peer from
        // the server.
        assertEquals(VpnMessages.REVOKED, waitFor { it.state == "error" }.message)
        assertTrue(server.vpn.peers.isEmpty())

        // After an error the controller can connect again, and connect returns already connected.
        vpn.connect("nl-ams")
        assertEquals("connected", vpn.status.value.state)
        tunnel.dropSilently()
        // A tunnel that goes down silently is caught by the monitor and reported as LOST, again
        // removing the peer.
        assertEquals(VpnMessages.LOST, waitFor { it.state == "error" }.message)
        assertTrue(server.vpn.peers.isEmpty())
    }
}
