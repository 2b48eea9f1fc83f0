/*
 * Builds the settings screen as one scrollable Compose column: profile editing, theme, default
 * ephemeral timers, account actions, notification and background switches, server URL, updates,
 * and an about section. Values come from the backend's flows and the theme store, collected as
 * state, so the controls show what the backend holds and redraw when it emits. Setters write back
 * to the backend, not to local state. Local mutable state holds only text being edited and two
 * busy flags, which block repeated profile saves and overlapping update actions. Work that waits
 * on dialogs or the network runs in coroutines on the screen's scope. Server and account changes
 * end by calling the caller's reboot or account-gone callback.
 */
package com.syrodex.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.syrodex.app.R
import com.syrodex.app.core.SyrodexServer
import com.syrodex.app.ui.AppVisibility
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.common.ErrorText
import com.syrodex.app.ui.common.GroupCard
import com.syrodex.app.ui.common.Hint
import com.syrodex.app.ui.common.KIconButton
import com.syrodex.app.ui.common.KIcons
import com.syrodex.app.ui.common.LocalDialogs
import com.syrodex.app.ui.common.LocalToaster
import com.syrodex.app.ui.common.PrimaryButton
import com.syrodex.app.ui.common.RowButton
import com.syrodex.app.ui.common.RowDivider
import com.syrodex.app.ui.common.RowStatic
import com.syrodex.app.ui.common.SecondaryButton
import com.syrodex.app.ui.common.SectionTitle
import com.syrodex.app.ui.common.Segmented
import com.syrodex.app.ui.common.SwitchRow
import com.syrodex.app.ui.common.TopBar
import com.syrodex.app.ui.common.VSpace
import com.syrodex.app.ui.common.copyText
import com.syrodex.app.ui.common.pickTimer
import com.syrodex.app.ui.data.ThemeMode
import com.syrodex.app.ui.data.UiError
import com.syrodex.app.ui.logic.UiFormat
import com.syrodex.app.ui.logic.UiRules
import com.syrodex.app.ui.profile.ProfileSettingsHeader
import com.syrodex.app.ui.theme.K
import com.syrodex.app.ui.theme.SyrodexTheme
import com.syrodex.app.ui.theme.ThemeStore
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════════════════════
//  REGLAGES
// ══════════════════════════════════════════════════════════════════════════════

private const val LICENCES =
    "Syrodex est distribué sans garantie. Composants tiers :\n" +
    "• Jetpack Compose et AndroidX — licence Apache 2.0.\n" +
    "• Kotlin et kotlinx.coroutines — licence Apache 2.0.\n" +
    "• Bibliothèque tunnel WireGuard pour Android — licence Apache 2.0 (wireguard-go embarqué : licence MIT).\n" +
    "• libwebrtc (WebRTC) — licence BSD.\n" +
    "• coturn (serveur TURN) — licence BSD.\n" +
    "Le chiffrement de Syrodex repose exclusivement sur les primitives natives d’Android (javax.crypto, java.security) et sur le Keystore Android."

/**
 * onReboot runs after a confirmed server change, a restart request or an account import.
 * onAccountGone is handed to the delete flow, so the caller decides where to go once the local
 * account is removed.
 */
@Composable
fun SettingsScreen(onAccountGone: () -> Unit, onReboot: () -> Unit) {
    val backend = LocalBackend.current
    val dialogs = LocalDialogs.current
    val toaster = LocalToaster.current
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, so a pending
    // dialog or backend call is abandoned with it.
    val scope = rememberCoroutineScope()

    // Each flow is collected as Compose state. A backend setter called from a switch or dialog
    // changes the display only once the backend's flow emits the new value.
    val me by backend.me.collectAsState()
    val theme by ThemeStore.mode.collectAsState()
    val defaultDm by backend.defaultTimerDm.collectAsState()
    val defaultGroup by backend.defaultTimerGroup.collectAsState()
    val server by backend.serverUrl.collectAsState()
    val update by backend.update.collectAsState()
    val alwaysOn by backend.startOnBoot.collectAsState()
    val chime by backend.messageSound.collectAsState()

    // Champs du profil, préremplis depuis le profil courant.
    val displayField = remember { mutableStateOf(me?.displayName ?: "") }
    // These start from the profile known at first composition; if it is still null, they start
    // empty and the effect below fills them in when it arrives.
    val handleField = remember { mutableStateOf(me?.handle ?: "") }
    // Réaligne les champs quand le profil change en amont.
    LaunchedEffect(me?.displayName, me?.handle) {
        displayField.value = me?.displayName ?: ""
        handleField.value = me?.handle ?: ""
    }
    // Keyed on the stored URL: when the backend saves a new server, the field is recreated with
    // that value and unsaved edits are discarded.
    val serverField = remember(server) { mutableStateOf(server) }
    // Blocks a second profile save while one is in flight and disables the save button.
    val profileSaving = remember { mutableStateOf(false) }
    // Shared by the check, download and install actions, so only one update operation runs at a
    // time.
    val updateBusy = remember { mutableStateOf(false) }

    // Enregistre le nom et le @pseudo ; seuls les champs modifiés sont envoyés.
    fun saveProfile() {
        // A second call while a save is running is ignored, for example from the keyboard Done
        // action right after the button.
        if (profileSaving.value) return
        // The trimmed display name is held in `state`; an all-blank name is refused before any
        // network call.
        val state = displayField.value.trim()
        val handle = UiFormat.normalizeHandle(handleField.value)
        if (state.isEmpty()) { toaster.show("Indiquez un nom"); return }
        if (!UiFormat.isHandle(handle)) {
            toaster.show("@pseudo invalide : 3 à 20 caractères a-z, 0-9, _"); return
        }
        // A null argument means "leave unchanged". For example, with the current name "Ana",
        // typing " Ana " trims back to "Ana" and gives null; if the handle also normalizes to the
        // current one, the user sees "Aucun changement" and nothing is sent.
        val nameChanged = if (state == me?.displayName) null else state
        val handleChanged = if (handle == me?.handle) null else handle
        if (nameChanged == null && handleChanged == null) {
            toaster.show("Aucun changement")
            return
        }
        // Set before launching so the guard above holds even before the coroutine starts; the
        // finally block clears it on success, on a mapped error and on any other exception.
        profileSaving.value = true
        scope.launch {
            try {
                backend.setProfile(nameChanged, handleChanged)
                toaster.show("Profil enregistré")
            } catch (e: UiError) {
                toaster.show(
                    when (e.code) {
                        "handle_taken" -> "Ce @pseudo est déjà pris"
                        "offline", "timeout" -> "Serveur injoignable"
                        else -> "Erreur : ${e.message ?: e.code}"
                    }
                )
            } catch (e: Exception) {
                toaster.show("Erreur : ${e.message ?: e.toString()}")
            } finally {
                profileSaving.value = false
            }
        }
    }

    fun copy(label: String, value: String, copied: String) {
        // copyText reports success as a Boolean, and a false result swaps the caller's
        // confirmation for a generic failure toast.
        val toast = if (copyText(context, label, value)) copied else "Impossible de copier"
        toaster.show(toast)
    }

    // Choisit le minuteur par défaut des nouvelles conversations ("dm" ou "group").
    fun changeDefault(kind: String) = scope.launch {
        // The current default for the chosen kind seeds the picker. Any kind other than "dm" is
        // treated as the group setting.
        val chosen = pickTimer(
            dialogs,
            if (kind == "dm") defaultDm else defaultGroup,
            if (kind == "dm") "Nouvelles conversations privées"
            else "Nouveaux groupes et canaux",
        ) ?: return@launch
        try {
            // Failures show only the exception message, or a bare "Erreur" when it has none.
            backend.setDefaultTimer(kind, chosen)
            toaster.show("Réglage enregistré — il s’appliquera aux nouvelles conversations")
        } catch (e: Exception) {
            toaster.show(e.message ?: "Erreur")
        }
    }

    // Valide l'URL saisie, demande confirmation puis enregistre et redémarre l'interface.
    fun saveServer() = scope.launch {
        // A null result means the text was rejected as a server URL, and nothing further happens.
        val url = UiFormat.normalizeServerUrl(serverField.value)
        if (url == null) {
            toaster.show(
                "URL invalide : https:// obligatoire (http:// seulement pour localhost ou 127.0.0.1), sans chemin",
                4200L,
            )
            return@launch
        }
        // Two further refusals follow, each with a long toast naming the replacement server; the
        // stored and running URLs stay untouched.
        if (SyrodexServer.isLost(url)) {
            toaster.show(
                "old-domain.example n’appartient plus à Syrodex (domaine repris par un tiers) : serveur refusé. Serveur Syrodex : https://chat-server.example",
                5200L,
            )
            return@launch
        }
        if (SyrodexServer.isLegacyIp(url)) {
            toaster.show(
                "L’accès au serveur par son adresse IP n’existe plus : serveur refusé. Serveur Syrodex : https://chat-server.example",
                5200L,
            )
            return@launch
        }
        // Writes the normalized form back, so the field shows exactly what will be compared and
        // saved.
        serverField.value = url

        // Four cases follow. Saved and running: no change. Saved but not running: offer a restart.
        // New and not running: confirm, then save and reboot. New but equal to the running URL:
        // save without a dialog or reboot, because the session already uses it.
        val running = backend.runningServerUrl
        // Example: the stored URL is B, the session runs A and the user enters A. The url differs
        // from server, so this branch is skipped. The url equals running, so no confirmation is
        // asked. After saving, the user sees "Serveur rétabli" and there is no reboot.
        if (url == server) {
            if (url == running) {
                toaster.show("Aucun changement")
                return@launch
            }
            val reopen = dialogs.confirm(
                "Redémarrer ?",
                "Ce serveur est déjà enregistré ; il sera utilisé par le chat après redémarrage de l’interface.",
                "Redémarrer",
            )
            if (reopen) onReboot()
            return@launch
        }
        if (url != running) {
            val sure = dialogs.confirm(
                "Changer de serveur ?",
                "Syrodex utilisera $url pour le chat, les appels et le VPN, " +
                    "puis l’interface redémarrera. Ne continuez que si vous faites confiance à ce serveur.",
                "Changer et redémarrer",
            )
            if (!sure) {
                // Cancelling restores the stored URL in the field rather than leaving the rejected
                // text.
                serverField.value = server
                return@launch
            }
        }

        try {
            // If saving fails, the method stops here, so neither the reboot nor the "restored"
            // toast happens.
            backend.setServerUrl(url)
        } catch (e: Exception) {
            dialogs.alert("Enregistrement impossible", e.message ?: e.toString())
            return@launch
        }
        if (url == running) {
            toaster.show("Serveur rétabli")
        } else {
            onReboot()
        }
    }

    fun updateCheck() = scope.launch {
        // Returns silently when another update action holds the busy flag.
        if (updateBusy.value) return@launch
        updateBusy.value = true
        try {
            backend.checkUpdate()
            // Reads the flow's current value directly instead of the collected `update`, so the
            // result of checkUpdate is seen right away. Only the "none" state gets a toast; other
            // states appear in the update section below.
            if (backend.update.value.state == "none") {
                toaster.show("Syrodex est à jour")
            }
        } catch (e: Exception) {
            toaster.show("Mise à jour impossible : ${e.message ?: e.toString()}")
        } finally {
            updateBusy.value = false
        }
    }

    // "download" télécharge ; sinon installe, après l'autorisation d'installer si besoin.
    fun updateAct(action: String) = scope.launch {
        // Same busy guard as updateCheck; the flag is cleared in finally on every path, including
        // the early return for the permission prompt.
        if (updateBusy.value) return@launch
        updateBusy.value = true
        try {
            if (action == "download") {
                backend.downloadUpdate()
            } else {
                // A non-null intent means the app may not install packages yet. The user is sent
                // to that settings page and must tap the install button again afterwards; this
                // call does not install.
                val intent = backend.updateInstallPermissionIntent()
                if (intent != null) {
                    toaster.show(
                        "Autorisez Syrodex à installer des applications, puis touchez à nouveau « Installer ».",
                        4200L,
                    )
                    try {
                        // NEW_TASK is added because the activity is started from a composition
                        // context, which may not be an Activity.
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                    }
                    return@launch
                }
                val sure = dialogs.confirm(
                    "Installer la mise à jour ?",
                    "Android va ouvrir l’installateur de Syrodex : le VPN sera déconnecté et tout appel en cours interrompu pendant l’installation.",
                    "Installer",
                )
                // Declining the confirmation simply ends the coroutine; the update stays ready to
                // install.
                if (sure) backend.installUpdate()
            }
        } catch (e: Exception) {
            toaster.show("Mise à jour impossible : ${e.message ?: e.toString()}")
        } finally {
            updateBusy.value = false
        }
    }

    // imePadding keeps the scrolling content above the on-screen keyboard while a text field is
    // focused.
    Column(Modifier.fillMaxSize().imePadding()) {
        TopBar("Paramètres")
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            // The header gets the user id, name and handle straight from the collected profile, so
            // it reflects saved values, not the text being edited.
            ProfileSettingsHeader(me?.userId, me?.displayName ?: "", me?.handle)

            // --------- Profil : nom et @pseudo ---------
            SectionTitle("Profil")
            GroupCard {
                Column(Modifier.padding(12.dp)) {
                    OutlinedTextField(
                        value = displayField.value,
                        onValueChange = { displayField.value = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nom affiché") },
                        placeholder = { Text("Votre nom") },
                        singleLine = true,
                    )
                    VSpace(8.dp)
                    OutlinedTextField(
                        value = handleField.value,
                        onValueChange = { handleField.value = UiFormat.handleInput(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("@pseudo") },
                        placeholder = { Text("pseudo") },
                        prefix = { Text("@") },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { saveProfile() }),
                        singleLine = true,
                    )
                    VSpace(8.dp)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        PrimaryButton(
                            "Enregistrer",
                            { saveProfile() },
                            enabled = !profileSaving.value,
                        )
                    }
                }

                RowDivider()
                RowStatic("Mon identifiant", me?.userId ?: "—", true) {
                    KIconButton(
                        KIcons.copy,
                        "Copier",
                        { me?.userId?.let { copy("Identifiant", it, "Identifiant copié") } },
                    )
                }
                RowDivider()
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Mon empreinte", style = MaterialTheme.typography.bodyLarge)
                        VSpace(4.dp)
                        // The fingerprint is shown as rows from UiFormat.fpRows in a monospace
                        // font; an empty result shows a single dash instead.
                        UiFormat.fpRows(me?.fingerprint).ifEmpty { listOf("—") }
                            .forEach { row ->
                                Text(
                                    row,
                                    color = K.colors.textSecondary,
                                    style = MaterialTheme.typography.bodySmall.copy(
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                )
                            }
                    }
                    KIconButton(
                        KIcons.copy,
                        "Copier",
                        { me?.fingerprint?.let { copy("Empreinte", it, "Empreinte copiée") } },
                    )
                }
            }

            // --------- Apparence ---------
            SectionTitle("Apparence")
            // The selected segment follows ThemeStore.mode, so it moves only after applyThemeMode,
            // launched on the screen scope, updates that store.
            Segmented(
                listOf(
                    ThemeMode.SYSTEM to "Système",
                    ThemeMode.LIGHT to "Clair",
                    ThemeMode.DARK to "Sombre",
                ),
                theme,
                { m: ThemeMode -> scope.launch { applyThemeMode(backend, m) } },
                Modifier,
                "Apparence",
            )

            // --------- Messages éphémères ---------
            SectionTitle("Messages éphémères")
            GroupCard {
                // Each row's value is the label for the current default, and tapping opens the
                // timer picker for that kind.
                RowButton(
                    "Conversations privées",
                    { changeDefault("dm") },
                    UiFormat.timerLabel(defaultDm),
                )
                RowDivider()
                RowButton(
                    "Groupes et canaux",
                    { changeDefault("group") },
                    UiFormat.timerLabel(defaultGroup),
                )
            }
            Hint("Réglage appliqué aux nouvelles conversations. Chaque conversation garde son propre réglage, modifiable depuis sa fiche.")

            // --------- Compte ---------
            SectionTitle("Compte")
            GroupCard {
                // Any exception thrown by the export flow is shown in an alert dialog.
                RowButton("Exporter mon compte", {
                    scope.launch {
                        try {
                            // The passphrase, the token and its copy go through the export dialogs.
                            exportAccount(context, dialogs, toaster, backend)
                        } catch (e: Exception) {
                            dialogs.alert("Export impossible", e.message ?: e.toString())
                        }
                    }
                })
                RowDivider()
                RowButton("Importer un compte", {
                    scope.launch {
                        // Declining returns before importAccount runs, so the current account is
                        // not touched.
                        if (!dialogs.confirm(
                                "Importer un compte ?",
                                "Le compte de cet appareil sera remplacé, puis l’interface redémarrera.",
                                "Importer",
                            )
                        ) return@launch
                        try {
                            // onReboot is handed to the import flow, which decides when to restart
                            // after replacing the account.
                            importAccount(dialogs, toaster, backend, onReboot)
                        } catch (e: Exception) {
                            toaster.show("Erreur : ${e.message ?: e.toString()}")
                        }
                    }
                })
                RowDivider()
                RowButton("Effacer l’historique", {
                    scope.launch {
                        try {
                            // Exceptions from the history clearing flow surface as a toast.
                            clearHistory(dialogs, toaster, backend)
                        } catch (e: Exception) {
                            toaster.show("Erreur : ${e.message ?: e.toString()}")
                        }
                    }
                })
                RowDivider()
                RowButton("Supprimer le compte de cet appareil", {
                    scope.launch {
                        try {
                            // The deletion flow receives onAccountGone for navigation once the
                            // account is removed.
                            deleteAccount(dialogs, toaster, backend, onAccountGone)
                        } catch (e: Exception) {
                            toaster.show("Erreur : ${e.message ?: e.toString()}")
                        }
                    }
                }, null, true)
            }
            Hint("Le token de compte est chiffré par votre phrase secrète et ne quitte jamais cet appareil sauf si vous le copiez vous-même.")

            // --------- Notifications ---------
            SectionTitle("Notifications")
            GroupCard {
                // The switch shows the backend's flow value, so a toggle takes effect on screen
                // only once the backend emits it.
                SwitchRow("Son des nouveaux messages", chime, { backend.setMessageSound(it) })
            }
            Hint("Pas de son pendant un appel, ni pour la conversation ouverte à l’écran. Le mode silencieux ou vibreur du téléphone est respecté.")

            // Réévalué à chaque retour au premier plan.
            val foreground by AppVisibility.foreground.collectAsState()
            // The denial check is a plain call, not a flow; keying it on the foreground flag
            // reruns it when the user comes back from the system settings page.
            val callsDenied = remember(foreground) { backend.fullScreenCallsDenied() }
            if (callsDenied) {
                VSpace(8.dp)
                GroupCard {
                    RowButton("Autoriser l’affichage des appels en plein écran", {
                        // A null intent and a failed launch both lead to the same "unavailable"
                        // toast.
                        val intent = backend.fullScreenCallsSettingsIntent()
                        try {
                            if (intent != null) {
                                context.startActivity(intent)
                            } else {
                                toaster.show("Réglage indisponible sur ce téléphone")
                            }
                        } catch (e: Exception) {
                            toaster.show("Réglage indisponible sur ce téléphone")
                        }
                    })
                }
                Hint("Android bloque l’écran d’appel plein écran de Syrodex : un appel entrant s’affiche en bannière (la sonnerie fonctionne toujours). Touchez ci-dessus pour l’autoriser.")
            }

            // --------- Arrière-plan ---------
            SectionTitle("Arrière-plan")
            GroupCard {
                // Like the sound switch, its state comes back through the startOnBoot flow.
                SwitchRow("Démarrer avec le téléphone", alwaysOn, { backend.setStartOnBoot(it) })
            }
            Hint("Syrodex garde la connexion ouverte en arrière-plan (notification « Syrodex connecté ») pour recevoir messages et appels ; activé, ce réglage la relance aussi après un redémarrage du téléphone.")

            // --------- Réseau ---------
            SectionTitle("Réseau")
            GroupCard {
                Column(Modifier.padding(12.dp)) {
                    OutlinedTextField(
                        value = serverField.value,
                        onValueChange = { serverField.value = it.take(200) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(
                            fontFamily = FontFamily.Monospace,
                        ),
                        label = { Text("URL du serveur") },
                        placeholder = { Text("https://…") },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { saveServer() }),
                        singleLine = true,
                    )
                    VSpace(8.dp)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        SecondaryButton("Appliquer", { saveServer() })
                    }
                }
            }
            // runningServerUrl is read as a plain property on each recomposition. The hint appears
            // once the stored URL changes without a reboot, for example after the user declines
            // the restart dialog.
            if (server != backend.runningServerUrl) {
                Hint("Redémarrage requis : $server est enregistré, mais cette session utilise encore ${backend.runningServerUrl}.")
            }

            // --------- Mise à jour ---------
            if (backend.updateAvailable) {
                // UiRules.describeUpdate turns the update state into the text, progress, action
                // and label used below, and into whether a new check is allowed.
                val view = UiRules.describeUpdate(update)
                SectionTitle("Mise à jour")
                GroupCard {
                    // An empty version in the update state falls back to the app's own version
                    // string.
                    RowStatic("Version actuelle", update.currentVersion.ifEmpty { backend.appVersion }) {
                        SecondaryButton(
                            "Rechercher",
                            { updateCheck() },
                            enabled = !updateBusy.value && view.checkable,
                        )
                    }
                    if (view.text.isNotEmpty() || view.progress != null) {
                        RowDivider()
                        Column(Modifier.padding(16.dp)) {
                            if (view.text.isNotEmpty()) {
                                // The "error" state draws its text with ErrorText; every other
                                // state uses normal body text.
                                if (update.state == "error") {
                                    ErrorText(view.text)
                                } else {
                                    Text(view.text, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                            if (view.progress != null) {
                                VSpace(8.dp)
                                LinearProgressIndicator(
                                    progress = { view.progress / 100f },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                    if (view.action != null) {
                        RowDivider()
                        Column(Modifier.padding(12.dp)) {
                            PrimaryButton(
                                view.label,
                                { updateAct(view.action) },
                                Modifier.fillMaxWidth(),
                                enabled = !updateBusy.value,
                            )
                        }
                    }
                }
            }

            // --------- À propos ---------
            SectionTitle("À propos")
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painterResource(R.drawable.syrodex_logo),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                )
                Spacer(Modifier.width(12.dp))
                Text("Syrodex", style = MaterialTheme.typography.titleLarge)
            }
            GroupCard {
                RowStatic("Version", backend.appVersion)
                RowDivider()
                // Shows the Android release string of the running device.
                RowStatic("Plateforme", "Android ${Build.VERSION.RELEASE}")
                RowDivider()
                if ("https://chat-server.example".isNotEmpty()) {
                    RowButton(
                        "Site web",
                        {
                            try {
                                // Opens the site in whatever app handles a view intent. If none
                                // can, the exception is caught and a toast appears.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://chat-server.example"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            } catch (e: Exception) {
                                toaster.show("Aucun navigateur disponible")
                            }
                        },
                        "https://chat-server.example".removePrefix("https://").trimEnd('/'),
                    )
                    RowDivider()
                }
                // dialogs.alert is called inside a coroutine, so the licence text is shown without
                // blocking the click handler.
                RowButton("Licences", { scope.launch { dialogs.alert("Licences", LICENCES) } })
            }
            Hint("Chiffrement de bout en bout · aucun journal · aucun compte.", Modifier, true)
            VSpace(28.dp)
        }
    }
}

/**
 * Renders the screen with no-op callbacks, so reboot and account-removal navigation do nothing in
 * the preview.
 */
@Preview
@Composable
private fun SettingsPreview() {
    SyrodexTheme(false) { SettingsScreen(onAccountGone = {}, onReboot = {}) }
}
