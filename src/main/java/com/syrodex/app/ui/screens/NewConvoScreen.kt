/*
 * Renders the screen for starting a direct message, a group or a channel, chosen by the mode
 * string, and keeps the form fields, error text and busy flag as remembered state. The button's
 * click handler checks the parsed handles and the name on the spot. It then sets busy and launches
 * a coroutine that calls the backend to open a DM or create a group. On success it navigates to
 * the resulting conversation; otherwise it shows an error, and busy is cleared in every case.
 */
package com.syrodex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.LocalNav
import com.syrodex.app.ui.Route
import com.syrodex.app.ui.common.ErrorText
import com.syrodex.app.ui.common.Hint
import com.syrodex.app.ui.common.PrimaryButton
import com.syrodex.app.ui.common.TopBar
import com.syrodex.app.ui.common.VSpace
import com.syrodex.app.ui.data.UiError
import com.syrodex.app.ui.logic.UiFormat
import com.syrodex.app.ui.logic.UiRules
import com.syrodex.app.ui.theme.SyrodexTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Création d'une conversation : DM ("dm"), groupe ("group") ou canal ("channel"). */
@Composable
fun NewConvoScreen(mode: String) {
    // Backend and navigator come from composition locals, so this screen must be composed under
    // providers for both.
    val backend = LocalBackend.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Only "dm" takes the DM path; any other mode gets a name field and group creation, and the
    // title falls back to "Nouveau canal".
    val isDm = mode == "dm"
    var name by remember { mutableStateOf("") }
    var handles by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Busy disables the button and is checked again in the handler, so a second tap during a
    // request does not launch another one.
    var busy by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding(),
    ) {
        TopBar(
            title = when (mode) { "dm" -> "Nouveau message"; "group" -> "Nouveau groupe"; else -> "Nouveau canal" },
            onBack = nav::back,
        )
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            if (!isDm) {
                // Input past 60 characters is cut off by take rather than rejected, so a long
                // pasted name is shortened without any message.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(60) },
                    singleLine = true,
                    label = { Text("Nom") },
                    placeholder = { Text(if (mode == "channel") "Nom du canal" else "Nom du groupe") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    modifier = Modifier.fillMaxWidth(),
                )
                VSpace(10.dp)
            }
            // Handles are capped at 2000 characters and typed with autocorrect off, since they are
            // parsed later as identifiers.
            OutlinedTextField(
                value = handles,
                onValueChange = { handles = it.take(2000) },
                label = { Text(if (isDm) "@pseudo du contact" else "Membres (@pseudos)") },
                placeholder = { Text("@pseudo") },
                singleLine = false,
                minLines = 2,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
                modifier = Modifier.fillMaxWidth(),
            )
            val membersHint = when (mode) {
                "dm" -> "Le contact doit vous avoir communiqué son @pseudo."
                "channel" -> "Seuls vous et les administrateurs pourront publier. Séparez les @pseudos par des espaces ou des virgules."
                else -> "Séparez les @pseudos par des espaces ou des virgules. Vous pourrez en ajouter ensuite."
            }
            Hint(membersHint, modifier = Modifier.padding(horizontal = 0.dp))
            ErrorText(error)
            VSpace(8.dp)
            // The checks run in order: any invalid handle, then DM handle count, then a non-empty
            // name. For example, two valid handles in DM mode fail with "Indiquez un seul
            // @pseudo", and zero parsed handles fail the same way.
            PrimaryButton(
                label = if (busy) (if (isDm) "Recherche…" else "Création…") else if (isDm) "Écrire" else "Créer",
                enabled = !busy,
                onClick = {
                    if (busy) return@PrimaryButton
                    error = null
                    val list = UiFormat.parseHandles(handles)
                    if (list.any { !UiFormat.isHandle(it) }) {
                        // Only the first invalid handle is reported, with "@" put in front of it.
                        error = "@" + list.first { !UiFormat.isHandle(it) } + " n’est pas un pseudo valide"
                        return@PrimaryButton
                    }
                    val groupName = name.trim()
                    if (isDm && list.size != 1) {
                        error = "Indiquez un seul @pseudo"
                        return@PrimaryButton
                    }
                    if (!isDm && groupName.isEmpty()) {
                        error = "Donnez un nom"
                        return@PrimaryButton
                    }
                    busy = true
                    scope.launch {
                        // The finally block clears busy on success, on error and on cancellation
                        // alike.
                        try {
                            if (isDm) {
                                val target = list[0]
                                // The target is never null, so when the current user is unknown
                                // the comparison fails and openDm is called.
                                if (target == backend.me.value?.handle) error = "C’est votre propre @pseudo"
                                else nav.openConvo(backend.openDm(target).id)
                            } else {
                                // Ne pas s'inviter soi-même.
                                val myHandle = backend.me.value?.handle
                                // When the current user is unknown, myHandle is null and nothing
                                // is filtered out.
                                val others = list.filter { it != myHandle }
                                val group = backend.createGroup(mode, groupName, others)
                                // The new group is matched to a conversation by groupId in the
                                // current list; if none is there yet, the NewConvo route is closed
                                // instead.
                                val conv = backend.conversations.value.firstOrNull { it.groupId == group.id }
                                if (conv != null) nav.openConvo(conv.id) else nav.close { it is Route.NewConvo }
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown before the general Exception branch, so
                            // leaving the screen cancels the request rather than showing an error.
                            throw e
                        } catch (e: UiError) {
                            // A message carried by the UiError takes priority; otherwise its code
                            // is mapped to text.
                            error = e.message ?: UiRules.errorText(e.code)
                        } catch (e: Exception) {
                            error = UiRules.errorText(null, e.message)
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The preview shows group mode inside SyrodexTheme with false passed as its argument.
 */
@Preview
@Composable
private fun NewGroupPreview() = SyrodexTheme(false) { NewConvoScreen("group") }
