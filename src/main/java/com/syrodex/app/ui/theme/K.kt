/*
 * Reads LocalKColors.current on every access, so it works only inside composable code.
 */
package com.syrodex.app.ui.theme

import androidx.compose.runtime.Composable

object K {
    val colors: KColors @Composable get() = LocalKColors.current
}
