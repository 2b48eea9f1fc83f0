package com.syrodex.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.syrodex.app.ui.data.PreviewBackend
import com.syrodex.app.ui.data.UiBackend

/**
 * Provided by [SyrodexRoot]. Previews provide none, so unprovided reads get a preview backend and
 * a fresh navigation.
 */
val LocalBackend: ProvidableCompositionLocal<UiBackend> = staticCompositionLocalOf { PreviewBackend() }
val LocalNav: ProvidableCompositionLocal<Nav> = staticCompositionLocalOf { Nav() }
