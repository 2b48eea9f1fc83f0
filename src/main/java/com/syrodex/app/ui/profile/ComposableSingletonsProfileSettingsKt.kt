package com.syrodex.app.ui.profile

import android.graphics.Bitmap
import androidx.compose.runtime.Composable

/**
 * Callers can tell a dismissal from a capture only by the null bitmap.
 */
internal object ComposableSingletonsProfileSettingsKt {
  // Camera dialog content: a captured bitmap is passed to close, a dismissal passes null.
  internal val cameraDialog: @Composable ((Bitmap?) -> Unit) -> Unit = { close ->
    ProfileCameraDialog({ close(it) }, { close(null) })
  }
}
