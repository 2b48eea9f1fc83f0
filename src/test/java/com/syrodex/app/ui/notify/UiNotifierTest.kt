/*
 * Robolectric tests of UiNotifier and MessageSounds. The first test creates the channels, posts
 * two message notifications and one VPN notification, and checks their channels, icon, sound and
 * which clear call removes which. The second test walks MessageSounds.claim through its cases,
 * moving Robolectric's SystemClock forward to step past the gap between sounds. MessageSounds is
 * shared state, so the test leaves it enabled.
 */
package com.syrodex.app.ui.notify

import android.app.NotificationManager
import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// A plain Application: these parts run without the app's container.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiNotifierTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Notifications are read back through this manager's activeNotifications.
     */
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!

    @Test fun messageNotificationIsPostedOnItsChannelAndCleared() {
        // The channels are created first, because posting on a channel that does not exist does
        // not show the notification on recent Android versions.
        UiNotifier.ensureChannels(ctx)
        // The last argument picks the channel: true posts on the sounding channel, false on the
        // silent one.
        UiNotifier.message(ctx, "Alice", "Salut", "c1", true)
        UiNotifier.message(ctx, "Bob", "Hé", "c2", false)
        // Message notifications are tagged with their conversation id, so one conversation maps to
        // one entry.
        val posted = nm.activeNotifications.associateBy { it.tag }
        assertEquals(setOf("c1", "c2"), posted.keys)
        assertEquals(UiNotifier.CHANNEL_MESSAGES, posted.getValue("c1").notification.channelId)
        assertEquals(UiNotifier.CHANNEL_MESSAGES_SILENT, posted.getValue("c2").notification.channelId)
        assertEquals(R.drawable.ic_stat_syrodex_chat, posted.getValue("c1").notification.smallIcon.resId)
        // The sound is an app resource URI ending in the id of R.raw.message.
        assertTrue(nm.getNotificationChannel(UiNotifier.CHANNEL_MESSAGES).sound.toString().endsWith("/${R.raw.message}"))

        UiNotifier.vpnStopped(ctx)
        UiNotifier.clearMessages(ctx)
        // clearMessages removes only message notifications; the VPN notification survives until
        // clearVpnStopped.
        assertEquals(listOf(UiNotifier.VPN_STOPPED_ID), nm.activeNotifications.map { it.id })
        UiNotifier.clearVpnStopped(ctx)
        assertTrue(nm.activeNotifications.isEmpty())
    }

    @Test fun messageSoundIsClaimedByTheRule() {
        // Enabled first, because the shared flag may carry a value from an earlier test.
        MessageSounds.setEnabled(true)
        // A call in progress or a conversation that is open and visible blocks the sound.
        assertFalse(MessageSounds.claim(inCall = true, openAndVisible = false))
        assertFalse(MessageSounds.claim(inCall = false, openAndVisible = true))
        assertTrue(MessageSounds.claim(inCall = false, openAndVisible = false))
        // A burst: the next one within the gap is silent, one after it plays.
        assertFalse(MessageSounds.claim(inCall = false, openAndVisible = false))
        // Two seconds after the last sound played is enough for the next one to play.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_000))
        assertTrue(MessageSounds.claim(inCall = false, openAndVisible = false))
        // Moving 5 s past the gap ensures the false below comes from the disabled flag alone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5_000))
        MessageSounds.setEnabled(false)
        assertFalse(MessageSounds.claim(inCall = false, openAndVisible = false))
        // Enabled again so later tests see the default.
        MessageSounds.setEnabled(true)
    }
}
