/*
 * Binds the session's platform hooks to Android. Each call forwards to the foreground service, the
 * network watcher or a new connection, passing the process-wide application context from
 * AppContainer.
 */
package com.syrodex.app

import android.os.SystemClock
import com.syrodex.app.core.SyrodexNet
import com.syrodex.app.core.Session
import com.syrodex.app.service.SyrodexService
import com.syrodex.app.service.NetWatch

internal object AndroidSessionPlatform : SessionPlatform {
    /**
     * Builds a new connection on every call; its sleepClock reads elapsedRealtime, which keeps
     * counting while the device sleeps.
     */
    override fun newNet(serverUrl: String, session: () -> Session?): SyrodexNet =
        SyrodexNet(
            serverUrl = serverUrl,
            session = session,
            wake = NetWatch.wake(AppContainer.appContext),
            sleepClock = { SystemClock.elapsedRealtime() },
        )

    override fun startService() = SyrodexService.start(AppContainer.appContext)
    override fun stopService() = SyrodexService.stop(AppContainer.appContext)
    override fun startNetWatch(net: () -> SyrodexNet) =
        NetWatch.start(AppContainer.appContext, net)
    override fun stopNetWatch() = NetWatch.stop(AppContainer.appContext)
}
