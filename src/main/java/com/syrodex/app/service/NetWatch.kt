package com.syrodex.app.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import com.syrodex.app.core.DefaultNetworkTracker
import com.syrodex.app.core.SyrodexNet
import com.syrodex.app.core.Wake

/**
 * Keeps the session's [SyrodexNet] connected: a default-network callback read through
 * [DefaultNetworkTracker] (the first network → networkAvailable, another one → networkChanged), and a
 * keep-alive alarm broadcasting [ACTION_KEEPALIVE] to [KeepAliveReceiver], which checks the connection
 * and re-arms it. [wake] is the CPU wake the connection and the VPN hold.
 */
object NetWatch {
    const val ACTION_KEEPALIVE = "com.syrodex.app.KEEPALIVE"
    /** Keep-alive period; the system may defer the alarm (Doze). */
    const val KEEPALIVE_MS = 60_000L

    private val tracker = DefaultNetworkTracker()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var wake: Wake? = null

    /** One [AndroidWake] for the process, shared by the connection and the VPN. */
    @Synchronized
    fun wake(ctx: Context): Wake = wake ?: AndroidWake(ctx.applicationContext).also { wake = it }

    /** Registers the network callback (replacing an earlier one) and arms the keep-alive. */
    @Synchronized
    fun start(ctx: Context, net: () -> SyrodexNet) {
        val app = ctx.applicationContext
        unregister(app)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                when (tracker.available(network.networkHandle)) {
                    DefaultNetworkTracker.Action.KICK -> net().networkAvailable()
                    DefaultNetworkTracker.Action.SWITCH -> net().networkChanged()
                    DefaultNetworkTracker.Action.NONE -> Unit
                }
            }
            override fun onLost(network: Network) { tracker.lost(network.networkHandle) }
        }
        // A failed registration leaves the connection to its own reconnects and the keep-alive.
        try {
            app.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(cb)
            callback = cb
        } catch (_: Exception) { }
        arm(app)
    }

    /** Unregisters the network callback and cancels the keep-alive. */
    @Synchronized
    fun stop(ctx: Context) {
        val app = ctx.applicationContext
        unregister(app)
        app.getSystemService(AlarmManager::class.java)?.cancel(keepAlive(app))
    }

    /** Arms the next keep-alive, replacing a pending one; it also fires in Doze. */
    fun arm(ctx: Context) {
        val app = ctx.applicationContext
        app.getSystemService(AlarmManager::class.java)?.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + KEEPALIVE_MS, keepAlive(app))
    }

    private fun unregister(app: Context) {
        callback?.let { cb ->
            try { app.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } catch (_: Exception) { }
        }
        callback = null
        // The next start's first network is a KICK again.
        tracker.reset()
    }

    // Explicit: only this package's KeepAliveReceiver takes it.
    private fun keepAlive(app: Context): PendingIntent = PendingIntent.getBroadcast(
        app, 0, Intent(ACTION_KEEPALIVE).setPackage(app.packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
