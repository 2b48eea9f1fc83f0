package com.syrodex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda composable sans capture de [GroupCallBar] : le libellé du bouton « Rejoindre ».
 */
internal object ComposableSingletonsGroupCallBar {
    /** Libellé du bouton pour rejoindre l'appel de groupe. */
    @JvmField
    val rejoinLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // The RowScope receiver matches the content slot of Material buttons, and the style
            // comes from MaterialTheme rather than K.
            Text(
                "Rejoindre",
                style = MaterialTheme.typography.labelMedium,
            )
        }
}
