package com.syrodex.app.ui.theme

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.syrodex.app.R
import com.syrodex.app.ui.data.ThemeMode
import com.syrodex.app.ui.data.UiBackend
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The chosen appearance for the whole process: read synchronously at start ([init]), then
 * reconciled with the stored value, and saved through the backend on change.
 */
object ThemeStore {
    private val _mode = MutableStateFlow(ThemeMode.SYSTEM)
    val mode: StateFlow<ThemeMode> = _mode.asStateFlow()

    /** The starting mode, from the backend's synchronous read; null or unknown → SYSTEM. */
    fun init(value: String?) { _mode.value = ThemeMode.of(value) }

    /** Whether the current mode is dark in [ctx] (SYSTEM follows the configuration). */
    fun isDark(ctx: Context): Boolean = when (_mode.value) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    /** Paints the window background in the theme's colour, so no other colour shows before content. */
    fun paintWindow(activity: Activity, dark: Boolean = isDark(activity)) {
        val color = activity.getColor(if (dark) R.color.syrodex_bg_dark else R.color.syrodex_bg)
        activity.window.setBackgroundDrawable(ColorDrawable(color))
    }

    /** Adopts the stored value when it differs from the one started with. */
    suspend fun reconcile(backend: UiBackend) {
        _mode.value = ThemeMode.of(backend.loadTheme())
    }

    /** Applies [mode] at once and stores it. */
    suspend fun set(backend: UiBackend, mode: ThemeMode) {
        _mode.value = mode
        backend.saveTheme(mode.value)
    }
}

/** Whether this mode is dark here (SYSTEM follows the system setting). */
@Composable
fun ThemeMode.isDark(): Boolean = when (this) {
    ThemeMode.DARK -> true
    ThemeMode.LIGHT -> false
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
}
