package com.syrodex.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syrodex.app.ui.common.KIcons

/**
 * Lambdas composables sans capture de [ConversationScreen] : les espacements de la liste,
 * le placeholder du champ de saisie (« Message ») et l'icône d'envoi.
 */
internal object ComposableSingletonsConversationScreen {
    /** Espacement vertical de 8.dp dans la liste des messages. */
    @JvmField
    val spacer8Top: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Identical to spacer8 below. They are separate fields, so changing one height leaves
            // the other unchanged.
            Spacer(Modifier.height(8.dp))
        }

    /** Second espacement vertical de 8.dp dans la liste des messages. */
    @JvmField
    val spacer8: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(8.dp))
        }

    internal val messageLabel: @Composable () -> Unit =
        @Composable { Text("Message") }

    /** Icône blanche du bouton d'envoi. */
    @JvmField
    val sendIcon: @Composable () -> Unit =
        @Composable { Icon(KIcons.send, contentDescription = "Envoyer", tint = Color.White) }
}
