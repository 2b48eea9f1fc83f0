package com.syrodex.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Single lambda instances for the editor buttons: cancel is white, confirm uses the theme's
 * primary color.
 */
internal object ComposableSingletonsProfileEditorKt {
  // Label of the cancel button in the editor.
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Color.White)
  }

  // Label of the confirm button in the editor.
  internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text("Valider", color = MaterialTheme.colorScheme.primary)
  }
}
