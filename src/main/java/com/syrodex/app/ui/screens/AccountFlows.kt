/*
 * Runs four account-management flows as suspend functions: importing an account from a pasted
 * token and passphrase, exporting it as a token, wiping stored messages, and deleting the account.
 * Each flow awaits one dialog from Dialogs before opening the next, calls UiBackend, and reports
 * through Toaster or an alert. Every flow returns early when a dialog yields null or false. Import
 * loops, reopening its form with the previous entries and the last error, until the backend
 * accepts the token or the user backs out. The label composables at the end only render fixed
 * text.
 */
package com.syrodex.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.ErrorText
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.common.copyText
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.data.UiError
import com.syrodex.app.ui.theme.K
import java.util.concurrent.CancellationException

/**
 * Carries both entered values out through the dialog's close callback; a dismissal closes with
 * null instead, which fails the cast in the flow.
 */
private data class ImportForm(val token: String, val pass: String)

/**
 * Dialogue d'import : token (collé) + phrase secrète. Renvoie true si
 * l'import a réussi.
 */
suspend fun importAccountFlow(
    dialogs: Dialogs, toaster: Toaster, backend: UiBackend, replace: Boolean
): Boolean {
    /**
     * These three values live outside the loop, so a failed attempt reopens the dialog pre-filled
     * with what was typed and the failure message; error starts as null for the first display.
     */
    var token = ""
    var pass = ""
    var error: String? = null
    while (true) {
        // The safe cast turns dismissal, or any result that is not an ImportForm, into a false
        // return without touching the backend.
        val form = dialogs.custom { close ->
            ImportDialog(token, pass, error, close)
        } as? ImportForm ?: return false
        token = form.token; pass = form.pass
        // With replace set, this confirmation is asked on every pass, including retries after an
        // error.
        if (replace) {
            val ok = dialogs.confirm(
                title = "Remplacer le compte ?",
                message = "Le compte actuel et son historique local seront remplacés sur cet appareil. " +
                    "Exportez-le d’abord si vous voulez le conserver.",
                confirmLabel = "Remplacer", destructive = true
            )
            if (!ok) return false
        }
        try {
            // Only the token is trimmed, so spaces around the passphrase count as part of it;
            // break is reached only when importAccount returns without throwing.
            dialogs.busy("Déchiffrement du compte…") { backend.importAccount(form.token.trim(), form.pass) }
            break
        } catch (e: CancellationException) {
            throw e
        } catch (e: UiError) {
            error = e.message ?: "Import impossible"
        } catch (e: Exception) {
            error = e.message ?: "Import impossible"
        }
    }
    toaster.show("Compte importé, redémarrage…")
    return true
}

@Composable
private fun ImportDialog(token: String, pass: String, error: String?, close: (Any?) -> Unit) {
    // Local editable copies start from the parameters, which is how a retry shows the previous
    // entries.
    var t by remember { mutableStateOf(token) }
    var p by remember { mutableStateOf(pass) }
    AlertDialog(
        onDismissRequest = { close(null) },
        title = { Text("Importer un compte") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                Text(
                    "Collez le token exporté depuis votre autre appareil, puis saisissez sa phrase secrète.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.size(12.dp))
                // Monospace, autocorrect off and an ASCII keyboard keep a pasted token unaltered;
                // the field shows 4 to 8 lines.
                OutlinedTextField(
                    value = t, onValueChange = { t = it }, modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    label = { Text("Token") },
                    placeholder = { Text("Collez le token ici") },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii),
                    maxLines = 8, minLines = 4
                )
                Spacer(Modifier.size(8.dp))
                OutlinedTextField(
                    value = p, onValueChange = { p = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phrase secrète") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                // Shows the failure message from the previous attempt under the fields.
                ErrorText(error)
            }
        },
        confirmButton = { TextButton(onClick = { close(ImportForm(t, p)) }) { Text("Remplacer") } },
        dismissButton = { TextButton(onClick = { close(null) }) { Text("Annuler") } }
    )
}

/** Export : phrase secrète (x2) puis dialogue avec le token (copie). */
suspend fun exportAccountFlow(context: Context, dialogs: Dialogs, toaster: Toaster, backend: UiBackend) {
    // A null result, from cancelling, ends the export; the validator rejects "abc1234" (7
    // characters) and accepts "abc12345" (8).
    val pass = dialogs.prompt(
        title = "Exporter mon compte",
        label = "Phrase secrète",
        message = "Choisissez une phrase secrète (8 caractères minimum). " +
            "Elle sera indispensable pour importer ce compte sur un autre appareil.",
        password = true, confirmLabel = "Générer le token",
        validate = { if (it.length < 8) "Au moins 8 caractères." else null }
    ) ?: return
    // Accepts only text equal to the first passphrase; the value itself is used only for the null
    // check below.
    val again = dialogs.prompt(
        title = "Confirmer la phrase secrète",
        label = "Phrase secrète (encore)", password = true, confirmLabel = "Continuer",
        validate = { if (it != pass) "Les deux phrases ne correspondent pas." else null }
    )
    if (again == null) return
    // The token is whatever exportAccount returns; on failure the alert shows the message, or
    // toString when it is null, and the flow stops before any token is shown.
    val token = try {
        dialogs.busy("Chiffrement du compte…") { backend.exportAccount(pass) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        dialogs.alert("Export impossible", e.message ?: e.toString())
        return
    }
    // The Copy button closes with the string "copy"; Close and dismissal give null, so only "copy"
    // triggers copying.
    val choice = dialogs.custom { close ->
        AlertDialog(
            onDismissRequest = { close(null) },
            title = { Text("Token d’import") },
            text = {
                Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                    Text(
                        "Copiez ce token et conservez-le en lieu sûr. " +
                            "Il ne peut être lu qu’avec votre phrase secrète.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.size(12.dp))
                    // The token is shown as plain text inside a column capped at 480dp and
                    // scrollable.
                    Text(
                        token, modifier = Modifier.padding(4.dp),
                        color = K.colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                    )
                }
            },
            confirmButton = { TextButton(onClick = { close("copy") }) { Text("Copier") } },
            dismissButton = { TextButton(onClick = { close(null) }) { Text("Fermer") } }
        )
    }
    if (choice == "copy") {
        // copyText reports success as a boolean, which picks the toast text; the sensitive flag is
        // passed along with the clip.
        val ok = copyText(context, "Syrodex", token, sensitive = true)
        toaster.show(if (ok) "Token copié" else "Impossible de copier")
    }
}

/**
 * One confirmation, then wipeHistory; any thrown exception is turned into a toast with its message
 * or a fixed fallback.
 */
suspend fun clearHistoryFlow(dialogs: Dialogs, toaster: Toaster, backend: UiBackend) {
    val ok = dialogs.confirm(
        title = "Effacer l’historique ?",
        message = "Tous les messages stockés sur cet appareil seront supprimés. " +
            "Les conversations et contacts sont conservés.",
        confirmLabel = "Effacer", destructive = true
    )
    if (!ok) return
    try {
        backend.wipeHistory()
        toaster.show("Historique effacé")
    } catch (e: Exception) {
        toaster.show(e.message ?: "Erreur")
    }
}

/**
 * Suppression du compte : confirmation + saisie de "SUPPRIMER". Renvoie true
 * si la suppression a eu lieu.
 */
suspend fun deleteAccountFlow(dialogs: Dialogs, toaster: Toaster, backend: UiBackend): Boolean {
    val ok = dialogs.confirm(
        title = "Supprimer le compte de cet appareil ?",
        message = "Les clés, contacts et messages locaux seront détruits. " +
            "Sans token exporté, ce compte sera définitivement perdu.",
        confirmLabel = "Supprimer", destructive = true
    )
    if (!ok) return false
    // The validator trims before comparing, so " SUPPRIMER " passes while "supprimer" fails
    // because the check is case-sensitive.
    val typed = dialogs.prompt(
        title = "Confirmation",
        message = "Tapez SUPPRIMER pour confirmer.", placeholder = "SUPPRIMER",
        confirmLabel = "Supprimer",
        validate = { if (it.trim() != "SUPPRIMER") "Tapez exactement SUPPRIMER." else null }
    )
    if (typed == null) return false
    // A failed deleteAccount shows an alert and returns false, so the caller does not treat the
    // account as gone.
    try {
        backend.deleteAccount()
    } catch (e: Exception) {
        dialogs.alert("Suppression incomplète", e.message ?: e.toString())
        return false
    }
    // True is returned only after deleteAccount returns normally.
    toaster.show("Compte supprimé")
    return true
}

@Composable
internal fun AccountImportTitle() {
    Text("Importer un compte")
}

@Composable
internal fun TokenLabel() {
    Text("Token")
}

@Composable
internal fun EncryptedTokenPlaceholder() {
    // Renders a fixed sample of a JSON object with three elided fields, as a hint of the expected
    // token shape.
    Text("{\"iv\":\"…\",\"salt\":\"…\",\"ct\":\"…\"}")
}

@Composable
internal fun SecretPhraseLabel() {
    Text("Phrase secrète")
}

/**
 * The RowScope receiver means these labels can only be placed inside a row scope, such as a
 * button's content lambda.
 */
@Composable
internal fun RowScope.CancelButtonLabel() {
    Text("Annuler")
}

@Composable
internal fun RowScope.ImportButtonLabel() {
    Text("Importer", fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun AccountTokenLabel() {
    Text("Token de compte")
}

@Composable
internal fun RowScope.CloseButtonLabel() {
    Text("Fermer")
}

@Composable
internal fun RowScope.CopyTokenButtonLabel() {
    Text("Copier le token", fontWeight = FontWeight.SemiBold)
}
