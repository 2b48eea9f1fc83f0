package com.syrodex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syrodex.app.AppContainer

/**
 * Handles the periodic keep-alive broadcast: wakes the VPN, checks the connection and re-arms the next alarm.
 */
class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only our own broadcast, and only once the container is initialised.
        if (intent.action != "com.syrodex.app.KEEPALIVE" || !AppContainer.isInitialized) return
        // The VPN gets its wake first; a failure there must never stop the keep-alive.
        try { AppContainer.vpn?.onWake() } catch (_: Throwable) { }
        // Without a started session there is no connection to check.
        if (!AppContainer.isSessionStarted) return
        // Failures are swallowed so the next alarm is still armed.
        try { AppContainer.net.checkAlive() } catch (_: Throwable) { }
        // Only reached with a started session; the earlier returns leave no next alarm armed.
        NetWatch.arm(context)
    }
}
