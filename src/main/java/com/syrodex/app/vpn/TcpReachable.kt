package com.syrodex.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dials [host] on TCP port 443 with a 3000 ms connect timeout, on the IO dispatcher.
 */
internal suspend fun tcpReachable(host: String): Boolean = withContext(Dispatchers.IO) {
    // Port and timeout are fixed here, so callers pass only the host.
    TcpProbe.tcp(host, TcpProbe.PORT, 3000)
}
