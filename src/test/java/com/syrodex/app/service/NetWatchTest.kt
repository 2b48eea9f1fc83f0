package com.syrodex.app.service

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.core.Session
import com.syrodex.app.core.SyrodexNet
import com.syrodex.app.core.Wake
import com.syrodex.app.core.WsConn
import com.syrodex.app.core.WsConnector
import com.syrodex.app.crypto.Keys
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

// A plain Application: these parts run without the app's container.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetWatchTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun networkCallbackDrivesTheNetAndTheKeepAliveIsArmedAndCancelled() {
        // A connector that only counts connection attempts (the sockets never open).
        val connects = AtomicInteger()
        val connector = WsConnector { _, _ -> connects.incrementAndGet(); object : WsConn { override fun send(text: String) {}; override fun close() {} } }
        val session = Session.from(Keys.generate())
        val net = SyrodexNet("http://localhost:1", { session }, connector, Wake.NONE, { 0L }, System::currentTimeMillis)
        net.start()
        await { connects.get() == 1 }

        NetWatch.start(ctx, { net })
        val cb = shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // The first network only kicks (a socket exists: nothing to do); another network reconnects at once.
        cb.onAvailable(ShadowNetwork.newInstance(1))
        cb.onAvailable(ShadowNetwork.newInstance(1))
        Thread.sleep(200)
        assertEquals(1, connects.get())
        cb.onAvailable(ShadowNetwork.newInstance(2))
        await { connects.get() == 2 }

        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        val sent = shadowOf(alarm.operation).savedIntent
        assertEquals(NetWatch.ACTION_KEEPALIVE, sent.action)
        assertEquals(ctx.packageName, sent.`package`)
        assertTrue(alarm.isAllowWhileIdle && alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
        // The manifest routes it to KeepAliveReceiver.
        assertEquals(KeepAliveReceiverName, ctx.packageManager.queryBroadcastReceivers(sent, 0).single().activityInfo.name)

        NetWatch.stop(ctx)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        net.close()
    }

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    private companion object { const val KeepAliveReceiverName = "com.syrodex.app.service.KeepAliveReceiver" }
}
