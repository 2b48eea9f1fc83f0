package com.syrodex.app.ui.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.syrodex.app.R

/**
 * The app's notifications besides the connection service's and the call's: new messages (one per
 * conversation, a tap opens it), alerts, and "VPN stopped".
 */
object UiNotifier {
    /** Messages that play R.raw.message, and messages that don't (the sound was not claimed). */
    const val CHANNEL_MESSAGES = "syrodex-messages"
    const val CHANNEL_MESSAGES_SILENT = "syrodex-messages-silent"
    const val CHANNEL_ALERTS = "syrodex-alerts"
    const val CHANNEL_VPN = "syrodex-vpn"
    const val MESSAGE_ID = 2001
    const val ALERT_ID = 2002
    const val VPN_STOPPED_ID = 2003

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.message}")
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // Existing channels keep the settings the user gave them.
        nm.createNotificationChannels(listOf(
            NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH).apply { setSound(sound, attrs) },
            NotificationChannel(CHANNEL_MESSAGES_SILENT, "Messages (sans son)", NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(null, null) },
            NotificationChannel(CHANNEL_ALERTS, "Alertes", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_VPN, "VPN", NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    /** A new message in [convId] (tag of its notification); [sound]: the message sound was claimed. */
    fun message(ctx: Context, title: String, body: String, convId: String?, sound: Boolean) {
        val n = NotificationCompat.Builder(ctx, if (sound) CHANNEL_MESSAGES else CHANNEL_MESSAGES_SILENT)
            .setSmallIcon(R.drawable.ic_stat_syrodex_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(launch(ctx))
            .setAutoCancel(true)
            .setSilent(!sound)
            .build()
        post(ctx, convId, MESSAGE_ID, n)
    }

    fun alert(ctx: Context, title: String, body: String) {
        post(ctx, null, ALERT_ID, NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat_syrodex_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(launch(ctx))
            .setAutoCancel(true)
            .build())
    }

    /** Removes every message notification (the app came to the foreground). */
    fun clearMessages(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.activeNotifications.filter { it.id == MESSAGE_ID }.forEach { nm.cancel(it.tag, it.id) }
    }

    fun vpnStopped(ctx: Context) {
        post(ctx, null, VPN_STOPPED_ID, NotificationCompat.Builder(ctx, CHANNEL_VPN)
            .setSmallIcon(R.drawable.ic_stat_syrodex_vpn)
            .setContentTitle("VPN arrêté")
            .setContentText("Le VPN s’est arrêté : votre trafic ne passe plus par lui.")
            .setContentIntent(launch(ctx))
            .setAutoCancel(true)
            .build())
    }

    fun clearVpnStopped(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(VPN_STOPPED_ID)
    }

    // The app's launch activity, brought forward.
    private fun launch(ctx: Context): PendingIntent? =
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

    private fun post(ctx: Context, tag: String?, id: Int, n: Notification) {
        // Without the notification permission the post is refused; that is not an error here.
        try { ctx.getSystemService(NotificationManager::class.java)?.notify(tag, id, n) } catch (_: SecurityException) { }
    }
}
