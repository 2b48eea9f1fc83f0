/*
 * Checks NetWatch and the foreground service against Robolectric's connectivity, alarm,
 * notification and package shadows. The first test runs a SyrodexNet whose connector only counts
 * attempts, feeds it network callbacks, and checks the keep-alive alarm NetWatch arms and later
 * cancels. The second boots the real AppContainer against a StubServer and follows a session
 * through service start, a stale-socket reconnect fired by the keep-alive, boot and
 * package-replaced broadcasts, and account deletion. Both poll with timeouts; only idleUntil also
 * drains the main looper.
 */
package com.syrodex.app.service

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.AppContainer
import com.syrodex.app.contract.InitResult
import com.syrodex.app.contract.ServerEvent
import com.syrodex.app.core.KeystoreWrapper
import com.syrodex.app.core.SecureStorage
import com.syrodex.app.core.SecureStore
import com.syrodex.app.core.Session
import com.syrodex.app.core.SyrodexNet
import com.syrodex.app.core.Wake
import com.syrodex.app.core.WsConn
import com.syrodex.app.core.WsConnector
import com.syrodex.app.crypto.Keys
import com.syrodex.stubs.AndroidKeyStoreStub
import com.syrodex.stubs.StubServer
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock

// A plain Application (SyrodexApp also builds the UI backend); the session test inits the container itself.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetWatchTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun networkCallbackDrivesTheNetAndTheKeepAliveIsArmedAndCancelled() {
        // A connector that only counts connection attempts (the sockets never open).
        val connects = AtomicInteger()
        // Each connect only bumps the counter and returns a connection whose send and close do
        // nothing, so no socket and no server are involved.
        val connector = WsConnector { _, _ -> connects.incrementAndGet(); object : WsConn { override fun send(text: String) {}; override fun close() {} } }
        val session = Session.from(Keys.generate())
        val net = SyrodexNet("http://localhost:1", { session }, connector, Wake.NONE, { 0L }, System::currentTimeMillis)
        net.start()
        // Starting the net makes exactly one attempt, the baseline for the counts below.
        await { connects.get() == 1 }

        NetWatch.start(ctx, { net })
        // single() also checks that NetWatch registered exactly one callback.
        val cb = shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // The first network only kicks (a socket exists: nothing to do); another network reconnects at once.
        cb.onAvailable(ShadowNetwork.newInstance(1))
        // Network 1 reported twice; after 200 ms the count is still 1, so neither call
        // reconnected, while network 2 raises it to 2.
        cb.onAvailable(ShadowNetwork.newInstance(1))
        Thread.sleep(200)
        assertEquals(1, connects.get())
        cb.onAvailable(ShadowNetwork.newInstance(2))
        await { connects.get() == 2 }

        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // single() requires exactly one alarm to be armed at this point.
        val alarm = alarms.scheduledAlarms.single()
        val sent = shadowOf(alarm.operation).savedIntent
        assertEquals(NetWatch.ACTION_KEEPALIVE, sent.action)
        // The intent names the app's package, so the broadcast stays inside the app.
        assertEquals(ctx.packageName, sent.`package`)
        // Allowed while idle and on the elapsed clock with wakeup, so it fires in Doze and ignores
        // wall-clock changes.
        assertTrue(alarm.isAllowWhileIdle && alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
        // The manifest routes it to KeepAliveReceiver.
        assertEquals(KeepAliveReceiverName, ctx.packageManager.queryBroadcastReceivers(sent, 0).single().activityInfo.name)

        // Stopping must both cancel the alarm and unregister the callback; the net was only handed
        // in through a supplier, so the test closes it itself.
        NetWatch.stop(ctx)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        net.close()
    }

    // AppContainer is process-wide, so the session, the keep-alive and the boot start share one test.
    @Test fun sessionRunsTheServiceKeepAliveChecksTheNetAndBootStartNeedsIdentityAndSwitch() {
        AndroidKeyStoreStub.install()
        // The keystore stub and storage must be in place, and the server URL stored, before
        // AppContainer.init reads them.
        SecureStore.install(SecureStorage(Files.createTempDirectory("svc").toFile(), KeystoreWrapper("svc")))
        val server = StubServer().start()
        try {
            runBlocking { SecureStore.set("serverUrl", server.httpUrl) }
            AppContainer.init(ctx)
            // No identity yet: boot says so and no service is asked for.
            assertEquals(InitResult.NoIdentity, runBlocking { AppContainer.boot() })
            val app = shadowOf(ctx as Application)
            assertNull(app.nextStartedService)

            // The session start asks for the service; it goes foreground and shows the net state.
            runBlocking { AppContainer.createAccount("Alice", "alice") }
            val start = app.nextStartedService
            assertEquals(SyrodexService::class.java.name, start.component!!.className)
            // The service is built from the exact intent the app sent; startCommand runs
            // onStartCommand.
            val service = Robolectric.buildService(SyrodexService::class.java, start).create().startCommand(0, 1)
            assertEquals(SyrodexService.NOTIFICATION_ID, shadowOf(service.get()).lastForegroundNotificationId)
            assertEquals("Connexion…", text(shadowOf(service.get()).lastForegroundNotification))
            val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
            // The notification first reads "Connexion…" and changes once the net connects, which
            // needs the main looper drained.
            idleUntil { text(nm.getNotification(SyrodexService.NOTIFICATION_ID)) == "Syrodex connecté" }

            // The armed alarm fires: checkAlive finds the socket silent for too long and reconnects.
            val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
            // Finds the keep-alive among all scheduled alarms; single throws if it is missing or
            // doubled.
            fun keepAlive() = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == NetWatch.ACTION_KEEPALIVE }
            // Moving the clock one second past STALE_AFTER makes the socket look silent too long
            // without real waiting.
            ShadowSystemClock.advanceBy(Duration.ofMillis(SyrodexNet.STALE_AFTER + 1_000))
            runBlocking {
                // UNDISPATCHED starts collecting before the alarm fires, so the Ready from the
                // reconnect cannot be missed.
                val ready = async(start = CoroutineStart.UNDISPATCHED) { AppContainer.net.events.filterIsInstance<ServerEvent.Ready>().first() }
                keepAlive().operation!!.send()
                // Idling the main looper delivers the broadcast that the alarm sends.
                shadowOf(Looper.getMainLooper()).idle()
                withTimeout(10_000) { ready.await() }
            }
            // The alarm is armed again KEEPALIVE_MS ahead of the moved clock, since
            // elapsedRealtime already includes the advance.
            assertEquals(SystemClock.elapsedRealtime() + NetWatch.KEEPALIVE_MS, keepAlive().triggerAtMs)

            // Boot: with an identity the switch decides; an app update starts it without the switch.
            fun boot(action: String): Boolean {
                // Clearing earlier starts leaves only the one this broadcast causes.
                app.clearStartedServices()
                ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName))
                shadowOf(Looper.getMainLooper()).idle()
                return app.nextStartedService?.component?.className == SyrodexService::class.java.name
            }
            // With an identity but the switch off, boot starts nothing; a package update starts
            // the service anyway; once the switch is on, boot starts it.
            assertFalse(boot(Intent.ACTION_BOOT_COMPLETED))
            assertTrue(boot(Intent.ACTION_MY_PACKAGE_REPLACED))
            runBlocking { AppContainer.setStartOnBoot(true) }
            assertTrue(boot(Intent.ACTION_BOOT_COMPLETED))

            // The session stop (account deleted) stops the service and the keep-alive; no identity, no boot start.
            runBlocking { AppContainer.deleteAccount() }
            // Deleting the account stops the service and the keep-alive; with no identity, boot
            // starts nothing even with the switch on.
            assertEquals(SyrodexService::class.java.name, app.nextStoppedService.component!!.className)
            assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.action == NetWatch.ACTION_KEEPALIVE })
            assertFalse(boot(Intent.ACTION_BOOT_COMPLETED))
            // The service was built by hand, so the test destroys it; finally stops the server
            // even when an assertion fails.
            service.destroy()
        } finally {
            server.stop()
        }
    }

    /**
     * Null when there is no notification or no text.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Polls up to 15 s and runs pending main-looper work between checks, for results posted there.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * Polls up to 5 s without touching the looper, for work done on other threads.
     */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /**
     * The receiver's class name as a string, checked against what the manifest resolves for the
     * keep-alive intent.
     */
    private companion object { const val KeepAliveReceiverName = "com.syrodex.app.service.KeepAliveReceiver" }
}
