package com.syrodex.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.syrodex.app.ui.theme.K
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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

/**
 * Modales de l'application, centralisees.
 *
 * L'UI observe [current] : le hote [Host] rend le modal actif.
 * Les appelants ouvrent un modal via des fonctions suspend (confirm / alert /
 * choose / prompt / custom / busy) qui suspendent tant que l'utilisateur n'a pas
 * repondu.
 *
 * Sans pile : le bouton retour ferme le modal (onDismissRequest de AlertDialog),
 * sauf pour [busy]. Un mutex garantit un seul modal a la fois.
 */
class Dialogs {

    // ---------------- etats ----------------

    sealed class Spec {
        /**
         * Each spec owns its deferred. The default argument creates a fresh one per instance, so a
         * completed spec is never reused.
         */
        abstract val done: CompletableDeferred<Any?>
    }
    private class ConfirmSpec(val title: String, val text: String, val ok: String, val cancel: String, val danger: Boolean, override val done: CompletableDeferred<Any?> = CompletableDeferred()) : Spec()
    private class AlertSpec(val title: String, val text: String, val ok: String, override val done: CompletableDeferred<Any?> = CompletableDeferred()) : Spec()
    private class ChoiceSpec(val title: String, val body: String?, val choices: List<Choice<*>>, override val done: CompletableDeferred<Any?> = CompletableDeferred()) : Spec()
    class PromptSpec(
        val title: String, val text: String?, val label: String, val value: String,
        val placeholder: String, val password: Boolean, val number: Boolean, val multiline: Boolean, val mono: Boolean,
        val ok: String, val validate: (String) -> String?, override val done: CompletableDeferred<Any?> = CompletableDeferred()
    ) : Spec()
    class CustomSpec(val content: @Composable (finish: (Any?) -> Unit) -> Unit, override val done: CompletableDeferred<Any?> = CompletableDeferred()) : Spec()
    class BusySpec(val text: String, override val done: CompletableDeferred<Any?> = CompletableDeferred()) : Spec()
    private class SheetSpec(val title: String, val items: List<BottomSheetItem>, override val done: CompletableDeferred<Any?> = CompletableDeferred()) : Spec()

    /** Option de [choose] : [value] est renvoyee si elle est choisie. */
    class Choice<T>(
        val label: String,
        val value: T,
        val icon: ImageVector? = null,
        val destructive: Boolean = false,
        val selected: Boolean = false
    )

    private val lock = Mutex()

    private val _current = mutableStateOf<Spec?>(null)
    /**
     * Backed by Compose state, so composables that read it recompose when a modal opens or closes.
     */
    val current: Spec? get() = _current.value
    val isOpen: Boolean get() = _current.value != null

    // ---------------- API publique (suspend) ----------------

    /** Confirmation. `destructive=true` : bouton ok en couleur danger. */
    suspend fun confirm(title: String, message: String, confirmLabel: String = "Confirmer", cancel: String = "Annuler", destructive: Boolean = false): Boolean =
        show(ConfirmSpec(title, message, confirmLabel, cancel, destructive)) == true

    /** Alerte a un bouton. */
    suspend fun alert(title: String, text: String, ok: String = "OK") {
        // The result is discarded. The OK button gives true and back or an outside tap gives null,
        // and both simply return.
        show(AlertSpec(title, text, ok))
    }

    /**
     * Choix dans une liste. Retourne la valeur du choix, ou null si annule.
     * message optionnel = texte au-dessus de la liste.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> choose(title: String, choices: List<Choice<T>>, message: String? = null): T? =
        show(ChoiceSpec(title, message, choices)) as T?

    /**
     * Saisie. `validate` retourne un message d'erreur ou null si valide.
     * `number` = clavier numerique.
     * Retourne la valeur saisie, ou null si annule.
     */
    suspend fun prompt(
        title: String, label: String = "", message: String? = null, initial: String = "",
        placeholder: String = "", password: Boolean = false, number: Boolean = false, multiline: Boolean = false,
        mono: Boolean = false,
        confirmLabel: String = "OK", validate: (String) -> String? = { null }
    ): String? = show(PromptSpec(title, message, label, initial, placeholder, password, number, multiline, mono, confirmLabel, validate)) as String?

    /**
     * Feuille d'actions. Retourne l'index de l'element touche (son onClick est lance juste
     * apres), ou null si la feuille est fermee sans choix.
     */
    suspend fun sheet(title: String, items: List<BottomSheetItem>): Int? =
        show(SheetSpec(title, items)) as Int?

    /** Ferme la feuille ouverte, s'il y en a une, sans choix. */
    fun dismissSheet() {
        (_current.value as? SheetSpec)?.let { finish(it, null) }
    }

    /**
     * Boite a contenu libre. Le content recoit un finish(resultat) ; retourne le
     * resultat passe a finish.
     */
    suspend fun custom(content: @Composable (finish: (Any?) -> Unit) -> Unit): Any? =
        show(CustomSpec(content))

    /** Modal "un instant svp" (spinner + texte). Retour physique et clic dehors
     * sans effet. Tient le verrou (mutex) le temps de [block]. Retourne la
     * valeur de [block].
     */
    suspend fun <T> busy(text: String, block: suspend () -> T): T {
        // Calling busy or any show function from inside block would suspend forever, because this
        // Mutex is not reentrant.
        lock.withLock {
            val spec = BusySpec(text)
            _current.value = spec
            // The lock is held for the whole of block, so any confirm, prompt or other call made
            // meanwhile waits until block returns or throws. The modal is cleared on both paths.
            try { return block() } finally { if (_current.value === spec) _current.value = null }
        }
    }

    // ---------------- moteur interne ----------------

    /**
     * Attend la resolution du spec courant. Verrouille le mutex (un seul modal a
     * la fois). `finish(value)` complete l'attente, puis le modal se ferme.
     */
    private suspend fun show(spec: Spec): Any? = lock.withLock {
        // Remplace un eventuel modal orphelin (ne devrait pas arriver avec le mutex).
        _current.value = spec
        // If the caller is cancelled, the await throws and this finally still closes the modal.
        // The identity check keeps it from clearing a spec that a later call has already put in
        // place.
        try { spec.done.await() } finally {
            if (_current.value === spec) _current.value = null
        }
    }

    /** Finit le modal [spec] avec une valeur (la valeur renvoyee aux appelants). */
    internal fun finish(spec: Spec, value: Any?) {
        // complete() only takes effect the first time, so double taps or a dismiss that follows a
        // button press are ignored. The first value wins.
        spec.done.complete(value)
    }

    // ---------------- hote ----------------

    /** Rend le modal actif, s'il y en a un. */
    @Composable
    fun Host() {
        // Reading current inside composition subscribes Host to _current, so opening or closing a
        // modal recomposes it.
        val spec = current ?: return
        when (spec) {
            is ConfirmSpec -> ConfirmBox(spec)
            is AlertSpec -> AlertDialog(
                onDismissRequest = { finish(spec, null) },
                confirmButton = { TextButton(onClick = { finish(spec, true) }) { Text(spec.ok) } },
                title = { Text(spec.title) },
                text = { Text(spec.text) }
            )
            is ChoiceSpec -> ChoiceBox(spec)
            is PromptSpec -> PromptBox(spec)
            is CustomSpec -> spec.content { result -> finish(spec, result) }
            is SheetSpec -> SheetBox(spec)
            is BusySpec -> AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 3.dp)
                        Spacer(Modifier.width(16.dp))
                        Text(spec.text, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            )
        }
    }

    // ---------------- rendu des types ----------------

    @Composable
    private fun ConfirmBox(spec: ConfirmSpec) {
        // Le focus va sur Annuler a l'apparition.
        val cancelFocus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { finish(spec, false) },
            confirmButton = {
                TextButton(onClick = { finish(spec, true) }) {
                    Text(
                        spec.ok,
                        color = if (spec.danger) K.colors.danger else MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { finish(spec, false) }, modifier = Modifier.focusRequester(cancelFocus)) {
                    Text(spec.cancel)
                }
            },
            title = { Text(spec.title) },
            text = { Text(spec.text) }
        )
        // Keyed on spec so focus is requested again when a new confirm replaces this one.
        LaunchedEffect(spec) { requestCancelFocus(cancelFocus) }
    }

    @Composable
    private fun ChoiceBox(spec: ChoiceSpec) {
        // There is no confirm button. Tapping a row finishes immediately with that choice's value.
        AlertDialog(
            onDismissRequest = { finish(spec, null) },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { finish(spec, null) }) { Text("Annuler") } },
            title = { Text(spec.title) },
            text = {
                // heightIn(max) + scroll : une liste longue reste scrollable,
                // le bouton Annuler reste accessible.
                Column(
                    modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    spec.body?.let {
                        Text(it, color = K.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.size(10.dp))
                    }
                    spec.choices.forEach { c ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { finish(spec, c.value) }
                                .padding(horizontal = 4.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val color = if (c.destructive) K.colors.danger else MaterialTheme.colorScheme.onSurface
                            c.icon?.let {
                                Icon(it, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (c.destructive) K.colors.danger else MaterialTheme.colorScheme.primary)
                                Spacer(Modifier.width(14.dp))
                            }
                            Text(c.label, color = color, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                            // selected only draws a mark. It does not change what tapping the row
                            // returns.
                            if (c.selected) Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        )
    }

    @Composable
    private fun SheetBox(spec: SheetSpec) {
        AlertDialog(
            onDismissRequest = { finish(spec, null) },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { finish(spec, null) }) { Text("Annuler") } },
            title = { Text(spec.title) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    spec.items.forEachIndexed { i, item ->
                        val color = when {
                            !item.enabled -> K.colors.textSecondary
                            item.destructive -> K.colors.danger
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                // The index is recorded first, so a dismissSheet() from the
                                // item's own onClick leaves the choice in place.
                                .clickable(enabled = item.enabled) { finish(spec, i); item.onClick() }
                                .padding(horizontal = 4.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(item.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = color)
                            Spacer(Modifier.width(14.dp))
                            Text(item.label, color = color, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }
        )
    }

    @Composable
    private fun PromptBox(spec: PromptSpec) {
        // Keyed on spec so a new prompt starts from its own initial value and with no error,
        // rather than keeping the previous input.
        var value by remember(spec) { mutableStateOf(spec.value) }
        var err by remember(spec) { mutableStateOf<String?>(null) }
        // Le focus va au champ a l'ouverture.
        val fieldFocus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { finish(spec, null) },
            confirmButton = {
                TextButton(onClick = {
                    val e = spec.validate(value)
                    if (e != null) err = e else finish(spec, value)
                }) { Text(spec.ok, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = { TextButton(onClick = { finish(spec, null) }) { Text("Annuler") } },
            title = { Text(spec.title) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    spec.text?.let {
                        Text(it, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.size(12.dp))
                    }
                    OutlinedTextField(
                        value = value,
                        onValueChange = { value = it; err = null },
                        modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus),
                        textStyle = if (spec.mono) MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                            else MaterialTheme.typography.bodyLarge,
                        label = if (spec.label.isNotEmpty()) ({ Text(spec.label) }) else null,
                        placeholder = if (spec.placeholder.isNotEmpty()) ({ Text(spec.placeholder) }) else null,
                        singleLine = !spec.multiline,
                        minLines = if (spec.multiline) 4 else 1,
                        maxLines = if (spec.multiline) 8 else 1,
                        visualTransformation = if (spec.password) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = when { spec.password -> KeyboardType.Password; spec.number -> KeyboardType.Number; else -> KeyboardType.Text }
                        ),
                        isError = err != null
                    )
                    ErrorText(err)
                }
            }
        )
        // Runs once per spec after the dialog is composed, so the field is focused when each
        // prompt opens.
        LaunchedEffect(spec) { requestPromptFocus(fieldFocus) }
    }
}

/** Element de [Dialogs.sheet]. */
class BottomSheetItem(
    val label: String,
    val icon: ImageVector,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
