package com.syrodex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.syrodex.app.AppContainer
import com.syrodex.app.R
import com.syrodex.app.contract.InitResult
import com.syrodex.app.contract.NetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The foreground service that keeps the network connection alive in the background: `START_STICKY`, with a
 * single silent, minimum-importance notification that shows the connection state.
 */
class SyrodexService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watch: Job? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Go foreground first, even for a start that will stop for lack of identity.
        if (!goForeground(NetState.Connecting)) {
            // The foreground promotion was refused: give up on this start.
            stopSelf()
            // Not sticky, so the system does not restart a service that could not go foreground.
            return START_NOT_STICKY
        }

        // The container must be initialised before the session and network are touched below.
        AppContainer.init(applicationContext)

        // Each start command replaces the previous collector, so repeated starts never stack
        // notification updates.
        watch?.cancel()
        watch = scope.launch {
            // An already started session is reused; only otherwise does this boot.
            val r = if (AppContainer.isSessionStarted) InitResult.Ready else AppContainer.boot()
            // Without an identity the service stops and no state collector is started.
            if (r == InitResult.NoIdentity) { stopSelf(); return@launch }
            AppContainer.net.state.collect { s -> updateNotification(s) }
        }
        return START_STICKY
    }

    /**
     * The system calls this when the foreground service type's time limit runs out; stopping ends
     * the service.
     */
    override fun onTimeout(startId: Int, fgsType: Int) { stopSelf() }

    override fun onDestroy() {
        // Cancels the state collector so no notification update runs after destruction.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is kept as is; its settings are not rewritten.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        // Minimum importance: quiet, no badge, no vibration, no sound, hidden on the lock screen.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Connexion", NotificationManager.IMPORTANCE_MIN).apply {
            description = "Maintient Syrodex connecté pour recevoir messages et appels"
            setShowBadge(false); enableVibration(false); setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        })
    }

    private fun text(s: NetState) = when (s) {
        NetState.Online -> "Syrodex connecté"
        NetState.Connecting -> "Connexion…"
        NetState.Offline -> "Hors ligne — nouvelle tentative automatique"
        NetState.Replaced -> "Compte ouvert sur un autre appareil"
        is NetState.Error -> "Connexion refusée par le serveur"
    }

    private fun build(s: NetState): Notification {
        // Tapping the notification brings the app's launch activity forward.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }.let {
            // FLAG_IMMUTABLE is required on Android 12 and later. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
            it?.let { i -> android.app.PendingIntent.getActivity(this, 0, i, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE) }
        }
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_syrodex)
            .setContentTitle("Syrodex")
            .setContentText(text(s))
            .setOngoing(true)
            // updates are quiet too: a reconnect flap must never ping, ring, or re-alert.
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
        // With no launch intent, the notification has no tap action.
        if (open != null) b.setContentIntent(open)
        return b.build()
    }

    /** Promotes the service to the foreground; returns `false` instead of throwing when the OS refuses. */
    private fun goForeground(s: NetState): Boolean = try {
        // Android 14+ uses remote messaging, Android 10–13 data sync, and older versions pass no
        // type (0).
        val types = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        else if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, build(s), types)
        true
    } catch (_: Exception) { false }

    /** Shows [s] in the ongoing notification. */
    private fun updateNotification(s: NetState) {
        // `notify` may throw SecurityException; swallowing it keeps the state collector alive.
        try {
            // The same NOTIFICATION_ID replaces the foreground notification rather than adding
            // one.
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, build(s))
        } catch (_: SecurityException) { }
    }

    companion object {
        /** Boot-start opt-in key. */
        const val BOOT_KEY = "bootStart"
        const val CHANNEL_ID = "syrodex-connection"
        const val NOTIFICATION_ID = 1001

        /** Starts the service as a foreground service; failures are ignored. */
        fun start(context: Context) { try { ContextCompat.startForegroundService(context, Intent(context, SyrodexService::class.java)) } catch (_: Exception) { } }
        fun stop(context: Context) { try { context.stopService(Intent(context, SyrodexService::class.java)) } catch (_: Exception) { } }
    }
}
