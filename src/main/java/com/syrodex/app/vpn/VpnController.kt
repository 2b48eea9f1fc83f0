package com.syrodex.app.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock

import com.syrodex.app.AppContainer
import com.syrodex.app.contract.VpnExit
import com.syrodex.app.contract.VpnStatus
import com.syrodex.app.core.Wake
import com.syrodex.app.service.NetWatch
import com.wireguard.android.backend.GoBackend
import com.wireguard.crypto.KeyPair

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnController internal constructor(
    private val platform: VpnPlatform,
    internal val driver: TunnelDriver,
    http: VpnHttp,
    private val keyGen: () -> KeyPair,
    private val probe: suspend (String) -> Boolean,
    private val serverUrl: suspend () -> String,
    internal val t: VpnTimings,
    private val scope: CoroutineScope,
    private val realClock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val callActive: () -> Boolean = { AppContainer.callInProgress() },
    private val wake: Wake = Wake.NONE,
    private val reach: suspend (String) -> Boolean = { true },
) {
    constructor(context: Context) : this(context, { DEFAULT_SERVER_URL })

    constructor(context: Context, serverUrl: suspend () -> String) : this(
        AndroidVpnPlatform(context),
        GoBackendDriver(context),
        UrlConnectionHttp(),
        { KeyPair() },
        { true },
        serverUrl,
        VpnTimings(),
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }),
        { SystemClock.elapsedRealtime() },
        { AppContainer.callInProgress() },
        NetWatch.wake(context),
        { true },
    ) {
        // The system's always-on start is routed into this controller.
        GoBackend.setAlwaysOnCallback { onAlwaysOn() }
        watchNetwork(context)
    }

    private class Pending(val exit: String, val publicKey: String?, val serverUrl: String)

    private var alerted = false

    @Volatile
    private var parked: String? = null

    @Volatile
    private var parkedAt = 0L

    @Volatile
    private var parkedTimer: Job? = null

    @Volatile
    private var session: Session? = null

    private var unstopped: Pending? = null

    @Volatile
    private var wanted: String? = null

    private val api = VpnApi(http)
    private val mutex = Mutex()
    private val generation = AtomicInteger(0)
    private val ipSeq = AtomicInteger(0)
    private val lock = Any()

    private val _status = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    private val _exits: MutableStateFlow<List<VpnExit>>

    /** Known exits, seeded from the saved list. */
    val exits: StateFlow<List<VpnExit>>

    private val _selected: MutableStateFlow<String>

    /** Selected exit, seeded from the saved choice checked against the known exits. */
    val selectedExit: StateFlow<String>

    // Init blocks run in declaration order, so _exits is set before _selected reads _exits.value.
    init {
        // Saved state is optional; a failed read is ignored.
        var saved: String? = null
        try {
            saved = platform.savedExits()
        } catch (_: Exception) {
        }
        _exits = MutableStateFlow(VpnExits.initial(saved))
        exits = _exits.asStateFlow()
        var savedSelected: String? = null
        try {
            savedSelected = platform.savedExit()
        } catch (_: Exception) {
        }
        // A saved choice is checked against the known exits before it is used.
        _selected = MutableStateFlow(VpnExits.retained(savedSelected, _exits.value))
        selectedExit = _selected.asStateFlow()
    }

    @Volatile
    private var exitsReadAt = Long.MIN_VALUE

    private val wantLock = Any()

    // Starts at -1, which no generation can match, because generation values start at 1.
    @Volatile
    private var parkedGen = -1

    @Volatile
    private var owedGen = -1

    private val alertLock = Any()
    private val networks = UnderlyingNetworks()
    private val wakeSeq = AtomicInteger(0)
    private val kick = MutableStateFlow(0L)

    init {
        // The backend can take the tunnel down on its own.
        driver.setOnExternalDown { onExternalDown() }
    }

    private fun watchNetwork(context: Context) {
        // A failed registration is ignored, leaving the controller without network events.
        try {
            // The application context is used because the callback outlives the caller's context.
            val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
            connectivity?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    onNetworkEvent(
                        network.networkHandle,
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                        true,
                    )
                }

                override fun onLost(network: Network) {
                    // A lost network is reported as neither VPN nor available.
                    onNetworkEvent(network.networkHandle, false, false)
                }
            })
        } catch (_: Exception) {
        }
    }

    // Each call stores a new value because StateFlow does not re-emit a value equal to the current
    // one.
    private fun kick() {
        kick.update { it + 1L }
    }

    fun prepareIntent(): Intent? = platform.prepareIntent()

    /**
     * Safe to call from any coroutine: the work runs in the controller's scope under the mutex.
     */
    suspend fun connect(exit: String) {
        // Clearing the wanted and parked exits and bumping the generation under one lock means no
        // holder of wantLock sees the new generation beside an old wanted exit. Generations start
        // at 1 here, since the counter starts at 0.
        val gen = synchronized(wantLock) {
            wanted = null
            parked = null
            generation.incrementAndGet()
        }
        kick()
        // Clear the alert right away.
        alert(false)
        // Abort a session that is still connecting so the mutex frees sooner.
        val live = session
        if (live != null && !live.connected) {
            live.abort()
        }
        // The work runs in the controller's scope, so cancelling the caller only cancels its join;
        // the connect still finishes under the mutex.
        scope.launch {
            mutex.withLock { doConnect(exit, gen, false) }
        }.join()
    }

    suspend fun disconnect() {
        // Pending work is cancelled before waiting for the mutex.
        cancelPending()
        scope.launch {
            mutex.withLock { doDisconnect(false) }
        }.join()
    }

    companion object {
        const val DEFAULT_SERVER_URL = "https://vpn.example"
        const val EXITS_REFRESH_MS = 5000L
        const val IP_UNAVAILABLE = "indisponible"
        const val TUNNEL_NAME = "tunnel-multi"
    }
}
