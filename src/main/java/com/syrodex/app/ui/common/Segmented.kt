/*
 * Draws a segmented control: a rounded track with one equal-width segment per (value, text) pair.
 * The selected segment gets the surface colour and semibold text. Tapping a segment only calls
 * onSelect with its value; the highlight moves when the caller passes a new selected value.
 */
package com.syrodex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrodex.app.ui.theme.K

/** Sélecteur à segments : une option par paire (valeur, libellé) ; [label] nomme le groupe. */
@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
) {
    // Modifiers apply in order: the outer 16dp margin, then the 10dp-rounded track colour, then
    // 3dp of inner padding so the segments sit inset in the track. selectableGroup marks the
    // segments as one group for accessibility.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .background(K.colors.surfaceLight, RoundedCornerShape(10.dp)).padding(3.dp)
            .semantics { contentDescription = label }.selectableGroup(),
    ) {
        options.forEach { (value, text) ->
            val on = value == selected
            Box(
                Modifier.weight(1f)
                    .background(if (on) MaterialTheme.colorScheme.surface else K.colors.surfaceLight, RoundedCornerShape(8.dp))
                    .selectable(on, role = Role.Tab, onClick = { onSelect(value) })
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal) }
        }
    }
}
