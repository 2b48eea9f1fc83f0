package com.syrodex.app

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.syrodex.app.ui.AppVisibility
import com.syrodex.app.ui.CallOverlay
import com.syrodex.app.ui.SyrodexRoot
import com.syrodex.app.ui.data.ContainerBackend
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.logic.ScreenPrivacy
import com.syrodex.app.ui.notify.UiNotifier
import com.syrodex.app.ui.theme.SyrodexTheme
import com.syrodex.app.ui.theme.ThemeStore
import com.syrodex.app.ui.theme.isDark

class MainActivity : ComponentActivity() {
    private lateinit var backend: UiBackend

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned first, because the theme calls below and setContent all read it.
        backend = ContainerBackend.get(this)
        // Resolve the theme from the backend BEFORE super.onCreate() paints anything.
        ThemeStore.init(backend.initialTheme())
        // Paint the window background from the same theme now.
        ThemeStore.paintWindow(this)
        super.onCreate(savedInstanceState)
        // System bars follow the in-app theme; re-applied in the theme effect
        // on mode changes.
        applySystemBars()
        UiNotifier.ensureChannels(this)
        // Cold-start path for an intent that asks to show the call.
        showCallIfAsked(intent)
        // Keep the app body out of the Recents thumbnail.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // This API exists from SDK 33; older releases keep their Recents thumbnail.
            setRecentsScreenshotEnabled(false)
        }
        setContent {
            val mode by ThemeStore.mode.collectAsState()
            val call by backend.call.collectAsState()
            val conversationOpen by ScreenPrivacy.conversationOpen.collectAsState()
            // Whether the window must be kept out of screenshots and capture.
            val secure = ScreenPrivacy.secure(
                sdk = Build.VERSION.SDK_INT,
                sharingMyScreen = ScreenPrivacy.sharingMyScreen(call),
                conversationOpen = conversationOpen,
            )
            val dark = mode.isDark()
            // Keyed on Unit, so it reconciles once when the content enters composition, not on
            // theme changes.
            LaunchedEffect(Unit) { ThemeStore.reconcile(backend) }
            // Re-style the bars and repaint the window when the theme brightness changes.
            LaunchedEffect(dark) {
                applySystemBars(dark)
                ThemeStore.paintWindow(this@MainActivity, dark)
            }
            // Keyed on secure, so FLAG_SECURE is set on first composition and toggled only when
            // the computed value flips, not on every recomposition.
            LaunchedEffect(secure) { applySecure(secure) }
            SyrodexTheme(darkTheme = dark) { SyrodexRoot(backend) }
        }
    }

    /** Keep the window out of screenshots/recents/casting while [on]. */
    private fun applySecure(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // An intent delivered to the running activity; record it as the current
    // intent too.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showCallIfAsked(intent)
    }

    private fun showCallIfAsked(i: Intent?) {
        // A null intent or any other action is ignored.
        if (i?.action == "com.syrodex.app.SHOW_CALL") CallOverlay.restore()
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.set(true)
        // Skipped when the container holds no vpn.
        AppContainer.vpn?.onForeground()
    }

    override fun onPause() {
        // Marked hidden before super.onPause(), the reverse of the order in onResume.
        AppVisibility.set(false)
        super.onPause()
    }

    override fun onStop() {
        // The app left the foreground: flush early.
        AppContainer.flushSoon()
        super.onStop()
    }

    /** Single source for the system-bar style, keyed to the in-app [dark] flag;
     *  defaults to [ThemeStore.isDark]. */
    private fun applySystemBars(dark: Boolean = ThemeStore.isDark(this)) {
        val style = if (dark) {
            // dark() gives light bar icons and light() gives dark icons; both scrims are
            // transparent, so content draws behind the bars.
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }
}
