/*
 * Small text and shape helpers shared across screens: a vertical spacer, a hint line under cards,
 * an error line, a warning banner with one action button, a count pill and a coloured dot. Each
 * one is stateless and draws only from its arguments and the theme.
 */
package com.syrodex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.syrodex.app.ui.theme.K

@Composable
fun VSpace(height: Dp) { Spacer(Modifier.height(height)) }

/** Texte d'aide sous une carte ; [center] le centre. */
@Composable
fun Hint(text: String, modifier: Modifier = Modifier, center: Boolean = false) {
    // fillMaxWidth gives the text the full row width, which center alignment needs to have any
    // visible effect; the 32dp side inset matches SectionTitle.
    Text(
        text,
        color = K.colors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 6.dp),
    )
}

/** Message d'erreur ; rien pour null. */
@Composable
fun ErrorText(text: String?) {
    // A null text emits nothing, so no padding or space is reserved when there is no error.
    if (text == null) return
    Text(
        text,
        color = K.colors.danger,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** Bandeau d'avertissement avec une action. */
@Composable
fun WarnBanner(text: String, actionLabel: String, onAction: () -> Unit) {
    // The first padding sits outside the background and acts as a margin; the inner end padding is
    // only 4dp because the TextButton at the end brings its own padding.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(K.colors.warningBg, RoundedCornerShape(12.dp))
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description because the banner text already carries the
        // message.
        Icon(KIcons.Warn, null, Modifier.size(20.dp), K.colors.warning)
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
        )
        TextButton(onAction) { Text(actionLabel, fontWeight = FontWeight.SemiBold) }
    }
}

/** Pastille de compteur (non lus, appels manqués). */
@Composable
fun CountPill(text: String, color: Color = MaterialTheme.colorScheme.primary) {
    // RoundedCornerShape(50) rounds each corner by 50 percent, which gives a capsule. The text is
    // always white, so the colour passed in must contrast with white.
    Box(
        Modifier.background(color, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold) }
}

/** Point de couleur (état de connexion). */
@Composable
fun Dot(color: Color, size: Dp) {
    Box(Modifier.size(size).background(color, CircleShape))
}
