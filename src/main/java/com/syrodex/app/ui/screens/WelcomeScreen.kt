/*
 * Shows the first-run form where a user picks a display name and a handle to create an account, or
 * chooses to import an existing one. Submitting checks the inputs with UiRules, then starts the
 * backend account creation in a coroutine tied to this composition. A phase callback drives the
 * busy label shown on the main button. That label doubles as the busy flag, which disables every
 * input while a request runs. Any failure is mapped to a message in the error slot under the
 * handle field.
 */
package com.syrodex.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.syrodex.app.R
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.common.ErrorText
import com.syrodex.app.ui.common.GhostButton
import com.syrodex.app.ui.common.Hint
import com.syrodex.app.ui.common.LocalDialogs
import com.syrodex.app.ui.common.LocalToaster
import com.syrodex.app.ui.common.PrimaryButton
import com.syrodex.app.ui.data.UiError
import com.syrodex.app.ui.logic.UiFormat
import com.syrodex.app.ui.logic.UiRules
import com.syrodex.app.ui.theme.K
import com.syrodex.app.ui.theme.SyrodexTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Écran « Bienvenue » : on choisit un pseudo et un handle, l'appareil génère
// les clés ; ou bien on importe un compte existant (« Importer un token »).
@Composable
fun WelcomeScreen(onDone: (String) -> Unit, onImported: () -> Unit) {
    val b = LocalBackend.current
    val dialogs = LocalDialogs.current
    val toaster = LocalToaster.current
    val scope = rememberCoroutineScope()
    // Pré-remplir depuis le profil local s'il existe.
    val existing = b.me.value
    // remember keeps only the first value, so a profile that arrives after the first composition
    // does not refill these fields.
    var name by remember { mutableStateOf(existing?.displayName ?: "") }
    var handle by remember { mutableStateOf(existing?.handle ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    var busyLabel by remember { mutableStateOf<String?>(null) }
    // Busy is derived from the label so the two can never disagree: a non-null label means a
    // request is running.
    val busy = busyLabel != null
    // The null check stops a second submission, for example the keyboard's Done action fired while
    // a request is already running.
    val submit = {
        if (busyLabel == null) {
            val displayName = name.trim()
            // The handle is normalized before validation, so the value that passes the check is
            // the same one sent to createAccount.
            val h = UiFormat.normalizeHandle(handle)
            // A null result counts as valid input and starts the request; any other value is shown
            // as the error and nothing is sent.
            error = UiRules.welcomeError(displayName, h)
            if (error == null) {
                busyLabel = "Génération des clés…"
                scope.launch {
                    // Au-delà de 20 s sans réponse, message d'attente ; l'appel
                    // en cours n'est pas coupé.
                    val slow = launch {
                        delay(20_000L)
                        error =
                            "Serveur injoignable pour le moment — nouvelle tentative automatique en cours…"
                    }
                    try {
                        // The callback maps phase "keys" to the key-generation label and every
                        // other phase to "Connexion…".
                        b.createAccount(displayName, h) { phase ->
                            busyLabel =
                                if (phase == "keys") "Génération des clés…" else "Connexion…"
                        }
                        slow.cancel()
                        // The error is cleared because the slow timer may already have shown the
                        // waiting message before the call succeeded.
                        error = null
                        onDone(displayName)
                    } catch (e: UiError) {
                        slow.cancel()
                        error = UiRules.profileError(e.code, e.message)
                    } catch (e: Exception) {
                        slow.cancel()
                        // An unexpected exception is passed to profileError with the generic code
                        // "error", which reuses the same mapping as backend errors.
                        error = UiRules.profileError("error", e.message)
                    } finally {
                        // The finally block clears the label on success and on failure, which
                        // re-enables the fields and buttons.
                        busyLabel = null
                    }
                }
            }
        }
    }
    // Import d'un compte existant.
    val importAccount: () -> Unit = {
        scope.launch {
            // The flow is told whether a local profile already exists. onImported runs only when
            // the flow returns true.
            if (importAccountFlow(dialogs, toaster, b, b.me.value != null)) onImported()
        }
    }

    // Safe-drawing and IME padding come before verticalScroll, so the form scrolls within the area
    // left free by the system bars and the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.syrodex_logo),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Bienvenue sur Syrodex",
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Aucun compte, aucun numéro. Vos clés sont générées sur cet appareil et ne le quittent jamais.",
            color = K.colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // The form is capped at 420 dp and fills any narrower width, so fields do not stretch on
        // tablets.
        Column(
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Pseudo") },
                placeholder = { Text("Votre nom") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next,
                ),
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = handle,
                onValueChange = { handle = UiFormat.handleInput(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Handle") },
                placeholder = { Text("mon_handle") },
                prefix = { Text("@") },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
            )
            Hint("3 à 20 caractères : lettres minuscules, chiffres, tiret bas.", Modifier.padding(horizontal = 0.dp))
            ErrorText(error)
            Spacer(Modifier.height(8.dp))
            PrimaryButton(
                label = busyLabel ?: "Commencer",
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Import is disabled while an account creation is running, so the two flows cannot
        // overlap.
        GhostButton("J’ai déjà un compte (importer un token)", importAccount, enabled = !busy)
    }
}

/**
 * The preview width matches the form's 420 dp cap, and the call passes false to SyrodexTheme.
 */
@Preview(showBackground = true, widthDp = 420, heightDp = 820)
@Composable
private fun WelcomePreview() {
    SyrodexTheme(false) {
        WelcomeScreen(onDone = {}, onImported = {})
    }
}
