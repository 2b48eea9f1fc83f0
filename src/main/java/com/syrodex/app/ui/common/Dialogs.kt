package com.syrodex.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A static local: replacing a provided value recomposes the whole provided subtree, not only
 * readers. Unprovided reads fall back to the default instance.
 */
val LocalDialogs = staticCompositionLocalOf { Dialogs() }
val LocalToaster = staticCompositionLocalOf { Toaster() }

@Composable
fun DialogCard(content: @Composable () -> Unit) {
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.padding(24.dp)
    ) {
        Box(Modifier.padding(20.dp)) { content() }
    }
}

/** Buttons aligned to the end of the row; the primary one (by default the last) is shown semi-bold. */
@Composable
fun DialogButtons(vararg buttons: Pair<String, () -> Unit>, primaryIndex: Int = buttons.size - 1) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        // A primaryIndex outside 0 until size leaves every label normal weight. With no buttons
        // the default is -1 and the row stays empty.
        buttons.forEachIndexed { i, (label, action) ->
            TextButton(action) {
                Text(
                    label,
                    fontWeight = if (i == primaryIndex) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}
