package com.syrodex.app.e2e

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.app.vpn.SyrodexVpnService
import com.syrodex.app.vpn.VpnNotificationText
import com.syrodex.stubs.StartApp
import com.syrodex.stubs.nextRelease
import com.syrodex.stubs.vpn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The VPN tab (stand-in API and tunnel) and the update section (stand-in origin), from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Host::class)
class VpnUpdateE2eTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun vpnConnectDisconnectAndUpdate() {
        rule.createAccount("Carol", "carol_vpn")

        // VPN: the user has already allowed the app to run a VPN; connect, then disconnect.
        ShadowVpnService.setPrepareResult(null)
        rule.tap("VPN")
        rule.tap("Connecter")
        rule.waitText("CONNEXION ÉTABLIE")
        rule.waitText("IP publique : 127.0.0.1")
        assertSame(StartApp.tunnel, AppContainer.vpn!!.driver)
        assertTrue(StartApp.tunnel.isUp())
        assertEquals("10.75.3.1", StartApp.tunnel.peer!!.dns)
        val exit = AppContainer.vpn!!.status.value.exit
        assertEquals(listOf(exit), StartApp.server.vpn.peers.values.map { it.exit })
        val app = AppContainer.appContext as Application
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(SyrodexVpnService.NOTIFICATION_ID)
        assertEquals(VpnNotificationText.title(true), shown.extras.getString(Notification.EXTRA_TITLE))
        rule.tap("Déconnexion")
        rule.waitText("NON CONNECTÉ")
        assertFalse(StartApp.tunnel.isUp())
        rule.waitFor { StartApp.server.vpn.peers.isEmpty() }
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(SyrodexVpnService::class.java.name in stopped)

        // Update: check, download (hash and size verified), install hands the APK to the installer.
        // Robolectric can't check APK signatures: the staged file is answered with the published
        // package parsed without them.
        val staged = File(app.filesDir, "updates/Syrodex-${nextRelease.versionCode}.apk")
        val copy = File(app.cacheDir, "published.apk").apply { writeBytes(nextRelease.apk) }
        shadowOf(app.packageManager).setPackageArchiveInfo(staged.path, app.packageManager.getPackageArchiveInfo(copy.path, 0)!!)
        // The user has allowed the app to install packages.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.tap("Réglages")
        rule.tap("Rechercher")
        rule.tap("Mettre à jour vers ${nextRelease.version}")
        rule.waitText("La version ${nextRelease.version} est prête à être installée.")
        rule.tap("Installer")
        rule.tap("Installer")
        rule.waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.syrodex.app.update/updates/${staged.name}", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
