package com.syrodex.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrodex.app.ui.SyrodexRoot
import com.syrodex.app.ui.common.Hint
import com.syrodex.app.ui.common.KIcons
import com.syrodex.app.ui.common.SectionTitle
import com.syrodex.app.ui.data.PreviewBackend
import com.syrodex.app.ui.theme.K

/**
 * Lambdas composables sans capture de [ChatListScreen] : titres de section (« Conversations »,
 * « Recherche par @pseudo »), l'indication « Aucun résultat », l'espacement, le placeholder et
 * les icônes du champ de recherche, ainsi que l'aperçu de [SyrodexRoot].
 */
internal object ComposableSingletonsChatListScreen {
    /** Titre de la section des conversations. */
    @JvmField
    val conversationsTitle: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Built once in this object and shared, so every use gets the same lambda instance and
            // Compose sees an unchanged argument across recompositions.
            SectionTitle("Conversations")
        }

    /** Titre de la section de recherche par pseudo. */
    @JvmField
    val recentSearchTitle: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionTitle("Recherche par @pseudo")
        }

    /** Indication affichée quand la recherche ne donne rien. */
    @JvmField
    val noResultsHint: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Hint("Aucun r\u00e9sultat")
        }

    /** Espacement vertical de 12.dp. */
    @JvmField
    val spacer12: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(12.dp))
        }

    /** Placeholder du champ de recherche. */
    @JvmField
    val searchPlaceholder: @Composable () -> Unit =
        @Composable { Text("Rechercher ou @pseudo") }

    /** Icône de loupe décorative du champ de recherche. */
    @JvmField
    val searchIcon: @Composable () -> Unit =
        @Composable {
            // A null contentDescription marks the magnifier as decorative, so accessibility
            // services skip it.
            Icon(
                KIcons.search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = K.colors.textSecondary,
            )
        }

    /** Icône du bouton qui efface la recherche. */
    @JvmField
    val clearSearchIcon: @Composable () -> Unit =
        @Composable {
            // Unlike the magnifier, this icon carries a description, so screen readers can
            // announce the clear action.
            Icon(
                KIcons.x,
                contentDescription = "Effacer la recherche",
                modifier = Modifier.size(18.dp),
                tint = K.colors.textSecondary,
            )
        }

    /**
     * Renders the whole app root against a PreviewBackend that is created anew each time this
     * lambda composes, since it is not remembered.
     */
    @JvmField
    val previewSyrodexRoot: @Composable () -> Unit =
        @Composable {
            SyrodexRoot(PreviewBackend())
        }
}
