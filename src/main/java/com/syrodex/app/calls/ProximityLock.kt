package com.syrodex.app.calls

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Screen-off proximity lock while an earpiece call is in progress. */
class ProximityLock(context: Context) {
    private val app = context.applicationContext
    /**
     * Null when no lock can be made; set() then does nothing.
     */
    private val lock: PowerManager.WakeLock? = try {
        // The power service may be missing or the level unsupported: no lock then.
        app.getSystemService(PowerManager::class.java)?.let { powerManager ->
            if (powerManager.isWakeLockLevelSupported(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                )
            ) {
                powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "orvane:proximity",
                ).apply { setReferenceCounted(false) }
            } else {
                null
            }
        }
    } catch (error: Throwable) {
        // Never let a failing system service abort construction.
        null
    }
    // The display service can fail too: isolate the same way.
    private val displays: DisplayManager? = try {
        app.getSystemService(DisplayManager::class.java)
    } catch (error: Throwable) {
        null
    }
    /**
     * Starts true, so the screen counts as on before the first read.
     */
    private val _screenOn = MutableStateFlow(true)
    val screenOn: StateFlow<Boolean> = _screenOn.asStateFlow()

    init {
        try {
            // Registered before the first refreshScreen(), so a change between the read and the
            // registration is not lost.
            displays?.registerDisplayListener(object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) = Unit
                override fun onDisplayRemoved(displayId: Int) = Unit
                override fun onDisplayChanged(displayId: Int) {
                    if (displayId == Display.DEFAULT_DISPLAY) refreshScreen()
                }
            }, Handler(Looper.getMainLooper()))
        } catch (error: Throwable) {
            // Listener unavailable: the state is still read now; it just won't
            // react to display changes.
        }
        refreshScreen()
    }

    private fun refreshScreen() {
        _screenOn.value = try {
            val display = displays?.getDisplay(Display.DEFAULT_DISPLAY)
            // No display service or no default display counts as on.
            display == null || display.state == Display.STATE_ON
        } catch (error: Throwable) {
            true // display unreadable: treat the screen as on
        }
    }

    /**
     * Keeps the isHeld check and the acquire or release atomic, so concurrent callers cannot
     * double-acquire or double-release.
     */
    @Synchronized
    fun set(hold: Boolean) {
        val wakeLock = lock ?: return
        try {
            if (hold && !wakeLock.isHeld) {
                // No timeout: held until set(false).
                wakeLock.acquire()
            } else if (!hold && wakeLock.isHeld) {
                // Keep the screen off until nothing is near the proximity sensor.
                wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
        } catch (error: Throwable) {
            // Failures of the power service are ignored: the absence of a
            // proximity lock is acceptable, a crash is not.
        }
    }
}
