/*
 * Holds reusable composable lambdas for the call screen. They cover a rotated back icon for
 * reducing the call, the content of a screen-share tile that adapts to its measured size, and two
 * lambdas that each render CallScreen with no arguments.
 */
package com.syrodex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.syrodex.app.ui.common.KIcons

/**
 * The back icon is rotated -90 degrees so the same glyph can serve as the reduce-call control, and
 * its content description is the only label it exposes.
 */
val reduceCallIconLambda: @Composable () -> Unit = @Composable { Icon(KIcons.back, contentDescription = "Réduire l’appel et revenir au chat", modifier = Modifier.size(24.dp).rotate(-90f), tint = Color.White) }

val boxWithConstraintsLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
    // The text label is shown only when the tile has room for it; otherwise the icon carries the description
    val showNote = CallTiles.noteText(maxWidth.value) && maxHeight >= 64.dp
    Column(Modifier.align(Alignment.Center).padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
      // When the label is shown, the icon's description is null so screen readers don't announce
      // the same sentence twice. The icon also grows from 20 dp to 26 dp.
      Icon(KIcons.screen, contentDescription = if (showNote) null else "Vous partagez votre écran", modifier = Modifier.size(if (showNote) 26.dp else 20.dp), tint = Color.White.copy(alpha = 0.9f))
      // Two lines at most, with an ellipsis, keep longer wording inside the tile.
      if (showNote) Text("Vous partagez votre écran", style = MaterialTheme.typography.labelSmall, color = Color.White, maxLines = 2, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis)
    }
  }

val callScreenLambda: @Composable () -> Unit = @Composable { CallScreen() }

val callScreenAltLambda: @Composable () -> Unit = @Composable { CallScreen() }
