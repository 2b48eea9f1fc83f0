package com.syrodex.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Holds the camera dialog's button label, so every composition reuses one lambda instance.
 */
internal object ComposableSingletonsProfileCameraKt {
  // Label of the cancel button in the camera dialog.
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Color.White)
  }
}
