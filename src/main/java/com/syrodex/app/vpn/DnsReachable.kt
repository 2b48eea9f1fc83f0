package com.syrodex.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes DNS through the gateway [gw] by resolving "localhost" with a 3000 ms timeout, on the IO dispatcher.
 */
suspend fun dnsReachable(gw: String): Boolean = withContext(Dispatchers.IO) {
    // The queried name is fixed; only the gateway varies between calls.
    DnsProbe.probe(gw, DnsProbe.HEALTH_HOSTNAME, 3000)
}
