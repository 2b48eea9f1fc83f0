/*
 * The host's part of starting Syrodex here, where Robolectric is Android: [Host] is the Application
 * Robolectric runs in place of SyrodexApp. Before the app's own start it starts the stand-in server
 * on free localhost ports, installs the stand-in AndroidKeyStore, trusts the server's certificate and
 * points the update origin at it, and hands the device stand-ins in through the app's seams (the
 * media stand-in, with the call service's screen-capture hook that CallEngine gives its own media,
 * to AppContainer.attachCalls, the tunnel stand-in to AppContainer.tunnel for the VPN that
 * AppContainer.init builds, the server URL through AppContainer.setServerUrl as Settings does).
 * [StartApp] then launches MainActivity, prints the texts on screen and saves a PNG of the first
 * screen. Not part of the app.
 *
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.syrodex.stubs

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.app.SyrodexApp
import com.syrodex.app.calls.CallEngine
import com.syrodex.app.calls.CallService
import com.syrodex.app.update.UpdateChecker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Host::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /** SyrodexApp with the host's part done first. */
    class Host : SyrodexApp() {
        override fun onCreate() {
            AndroidKeyStoreStub.install()
            val s = StubServer().start().also { server = it }
            val trust = s.trustStoreFile(File.createTempFile("syrodex-trust", ".jks"))
            System.setProperty("javax.net.ssl.trustStore", trust.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            UpdateChecker.origin = s.httpsUrl
            // An engine attached before init is kept by it.
            AppContainer.attachCalls(CallEngine(this, AppContainer.callDeps, StubRtcBackend { CallService.enableProjection(this) }))
            AppContainer.tunnel = tunnel
            AppContainer.init(this)
            runBlocking { check(AppContainer.setServerUrl(s.httpUrl)) }
            super.onCreate()
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The first screen is up once the root has booted past its progress indicator.
        rule.waitUntil(20_000) { texts(rule.onRoot().fetchSemanticsNode()).isNotEmpty() }
        rule.waitForIdle()
        val texts = texts(rule.onRoot().fetchSemanticsNode()).filter { it.isNotBlank() }
        println("Syrodex started against ${server.httpUrl} (update origin ${server.httpsUrl}); on screen:")
        texts.forEach { println("  $it") }
        val png = File("target/start-screen.png").absoluteFile
        png.outputStream().use { capture(rule.onRoot().fetchSemanticsNode()).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            n.children.flatMap { texts(it) }

    /** PixelCopy of the node's bounds (Compose's captureToImage times out under Robolectric). */
    private fun capture(n: SemanticsNode): Bitmap {
        val r = n.boundsInWindow
        val src = Rect(r.left.roundToInt(), r.top.roundToInt(), r.right.roundToInt(), r.bottom.roundToInt())
        val bmp = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888)
        var result = -1
        rule.runOnUiThread {
            PixelCopy.request(rule.activity.window, src, bmp, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
        }
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        return bmp
    }

    companion object {
        lateinit var server: StubServer
        /** The tunnel stand-in behind the app's VPN controller. */
        val tunnel = StandInTunnel()
    }
}
