package com.syrodex.app

import com.syrodex.app.core.SyrodexNet
import com.syrodex.app.core.Session

/** Platform services the session uses. */
interface SessionPlatform {
    /** Create one connection object for [serverUrl]. */
    fun newNet(serverUrl: String, session: () -> Session?): SyrodexNet
    /** Start the foreground service. */
    fun startService()
    /** Stop it. */
    fun stopService()
    /** Start watching the network for [net]. */
    fun startNetWatch(net: () -> SyrodexNet)
    /** Stop it. */
    fun stopNetWatch()
}
