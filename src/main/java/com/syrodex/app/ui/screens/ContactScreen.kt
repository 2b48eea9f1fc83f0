/*
 * Renders one contact's profile, built from the backend's contact, conversation, own-identity and
 * default-timer flows, which are collected as Compose state. Each emission recomposes the screen
 * and recomputes the matched contact, its DM conversation, the shown name and the safety number.
 * Actions run as coroutines in the composition scope. They pair dialogs with backend calls and
 * report failures as toasts. Deletion reads the live conversation list instead of composition-time
 * values, and re-checks it after each dialog because the list can change while a dialog is open.
 * The preview supplies a PreviewBackend through LocalBackend.
 */
package com.syrodex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.syrodex.app.crypto.Fingerprint
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.LocalNav
import com.syrodex.app.ui.Route
import com.syrodex.app.ui.common.Dialogs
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
import com.syrodex.app.ui.common.SectionTitle
import com.syrodex.app.ui.common.SecondaryButton
import com.syrodex.app.ui.common.TopBar
import com.syrodex.app.ui.common.VSpace
import com.syrodex.app.ui.common.WarnBanner
import com.syrodex.app.ui.common.copyText
import com.syrodex.app.ui.common.pickTimer
import com.syrodex.app.ui.common.rememberMediaGate
import com.syrodex.app.ui.data.PreviewBackend
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.logic.UiFormat
import com.syrodex.app.ui.profile.ProfileBigAvatar
import com.syrodex.app.ui.theme.K
import com.syrodex.app.ui.theme.SyrodexTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Profil contact — alimenté par [UiBackend]. */
@Composable
fun ContactScreen(userId: String) {
    val backend = LocalBackend.current
    val nav = LocalNav.current
    val dialogs = LocalDialogs.current
    val toaster = LocalToaster.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val contacts by backend.contacts.collectAsState()
    val convos by backend.conversations.collectAsState()
    val me by backend.me.collectAsState()
    val defaultDm by backend.defaultTimerDm.collectAsState()
    val mediaAsk = rememberMediaGate()

    // The contact is matched by exact id against the current list. When the list no longer holds
    // it, contact is null and the screen closes itself.
    val contact = contacts.firstOrNull { it.id == userId }
    // Keyed on contact == null, so the effect restarts only when the contact appears or
    // disappears, not on every list emission. It is set up before the early return below, so it
    // still runs while nothing else is drawn.
    LaunchedEffect(contact == null) {
        // Contact introuvable : on ferme son écran.
        if (contact == null) {
            nav.close { it is Route.Contact && it.userId == userId }
        }
    }
    // Everything after this line may assume a non-null contact. While the contact is missing, the
    // screen emits nothing but the effect.
    if (contact == null) return
    // Only a conversation of kind "dm" whose peer is this user counts. When there is none, conv is
    // null and the timer falls back to the default DM timer.
    val conv = convos.firstOrNull { it.kind == "dm" && it.peerId == userId }
    // Example: with displayName "" and handle "bob", the name is "@bob". If the handle is null or
    // empty, UiFormat.shortId of the id is shown.
    val name = if (contact.displayName.isNotEmpty()) {
        contact.displayName
    } else {
        contact.handle?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: UiFormat.shortId(contact.id)
    }
    val km = contact.keyChange
    val changed = km != null
    // While a key change is pending, the fingerprint is built from the announced key rather than
    // the stored one, so the user compares the key they are asked to accept.
    val pubForSafety = km?.identityPub ?: contact.identityPub
    // Recomputed only when either public key changes. A missing own identity passes an empty
    // string, and anything thrown by safetyNumber shows "—".
    val safety = remember(me?.identityPub, pubForSafety) {
        runCatching { Fingerprint.safetyNumber(me?.identityPub.orEmpty(), pubForSafety) }.getOrDefault("—")
    }

    // openDmWith yields the DM to navigate to. A cancellation ends the coroutine; any other
    // exception becomes a toast with its message, or "Erreur" when the message is null.
    fun openChat() = scope.launch {
        try {
            val c = backend.openDmWith(userId)
            nav.openConvo(c.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toaster.show(e.message ?: "Erreur")
        }
    }

    fun call(video: Boolean) {
        // startCall is handed to mediaAsk as a callback along with the video flag, so the call
        // starts only if mediaAsk invokes it.
        mediaAsk(video) { backend.startCall(userId, video) }
    }

    fun deleteConvo() = scope.launch {
        // Snapshot de l'id : on ne s'appuie PAS sur le [Conversation] capturé
        // au moment de la composition.
        val id = backend.conversations.value
            .firstOrNull { it.kind == "dm" && it.peerId == userId }?.id
        // This also covers a contact with no DM at all. Nothing is deleted and a toast explains
        // why.
        if (id == null) {
            toaster.show("Aucune conversation avec ce contact")
            return@launch
        }
        // choose returns the chosen value, "me" or "all". A null result ends the flow without
        // deleting.
        val deleteScope = dialogs.choose(
            "Supprimer la conversation ?",
            listOf(
                Dialogs.Choice("Pour moi", "me", KIcons.trash),
                Dialogs.Choice("Pour moi et mon contact", "all", KIcons.trash, destructive = true),
            ),
            "Tous les messages échangés avec ce contact seront effacés, " +
                "sans laisser de trace. « Pour moi et mon contact » les " +
                "efface aussi chez lui. Le contact reste enregistré.",
        ) ?: return@launch
        // Re-vérifie l'existence au cas où la conversation a été supprimée
        // pendant que le dialogue était ouvert.
        if (backend.conversations.value.none { it.id == id }) return@launch
        // Only "all", which also erases the contact's copy, needs a second, destructive
        // confirmation. A declined confirmation stops everything.
        if (deleteScope == "all") {
            val ok = dialogs.confirm(
                "Supprimer pour tout le monde ?",
                "Tous les messages de cette conversation seront effacés chez " +
                    "vous et chez votre contact, sans possibilité d’annuler.",
                "Supprimer", destructive = true,
            )
            if (!ok) return@launch
            // Re-vérifie encore après le 2e dialogue.
            if (backend.conversations.value.none { it.id == id }) return@launch
        }
        // Backend and navigation failures surface as a toast carrying the exception message, or
        // "Erreur" when that is null.
        try {
            // both is true only for the "all" choice. Any other value deletes locally.
            backend.deleteConversation(id, both = deleteScope == "all")
            // Ferme la conversation supprimée et l'écran de ce contact.
            nav.close {
                (it is Route.Convo && it.id == id) ||
                    (it is Route.Contact && it.userId == userId)
            }
            toaster.show("Conversation supprimée")
        } catch (e: Exception) {
            toaster.show(e.message ?: "Erreur")
        }
    }

    fun changeTimer() = scope.launch {
        // The picker opens on the conversation's timer, or on the default DM timer when no DM
        // exists. A null pick ends the flow.
        val t = pickTimer(dialogs, conv?.timer ?: defaultDm) ?: return@launch
        try {
            // With no DM yet, one is obtained from openDmWith so the timer has a conversation id
            // to apply to.
            val id = conv?.id ?: backend.openDmWith(userId).id
            backend.setTimer(id, t)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toaster.show(e.message ?: "Erreur")
        }
    }

    fun acceptKey() = scope.launch {
        // The backend accepts the key only after an explicit confirmation. Dismissing or declining
        // does nothing.
        val ok = dialogs.confirm(
            "Accepter la nouvelle clé ?",
            "N’acceptez que si votre contact a confirmé (par un autre moyen) " +
                "qu’il a réinstallé Syrodex ou changé d’appareil et que la " +
                "nouvelle empreinte correspond.",
            "Accepter", destructive = true,
        )
        if (ok) {
            try {
                // Accepting is expected to clear keyChange in the contacts flow, which hides the
                // warning banner and switches the safety number back to the stored key on the next
                // emission.
                backend.acceptKeyChange(userId)
            } catch (e: Exception) {
                toaster.show(e.message ?: "Erreur")
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("Contact", onBack = { nav.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ProfileBigAvatar(name, userId, 88.dp)
                VSpace(10.dp)
                Text(name, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                Text(
                    contact.handle?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: "sans @pseudo",
                    color = K.colors.textSecondary,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                PrimaryButton("Écrire", ::openChat)
                // The call buttons are shown only when the backend reports calls as available.
                // "Écrire" is always shown.
                if (backend.callsAvailable) {
                    SecondaryButton("Audio", { call(false) }, icon = KIcons.phone)
                    SecondaryButton("Vidéo", { call(true) }, icon = KIcons.video)
                }
            }
            // The banner appears only while keyChange is non-null, and its action runs the same
            // confirmation as acceptKey.
            if (changed) {
                VSpace(12.dp)
                WarnBanner(
                    "Nouvelle clé de sécurité annoncée pour ce contact. Comparez " +
                        "l’empreinte ci-dessous avec lui par un autre canal, puis " +
                        "acceptez si elle correspond.",
                    actionLabel = "Accepter", onAction = ::acceptKey,
                )
            }
            SectionTitle("Empreinte de sécurité")
            GroupCard {
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // fpRows splits the safety number into display rows. If it yields no rows, the
                    // whole string is shown as a single line.
                    UiFormat.fpRows(safety).ifEmpty { listOf(safety) }.forEach { row ->
                        Text(row, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
                    }
                    VSpace(8.dp)
                    Text(
                        "Identique chez votre contact si la conversation est " +
                            "bien chiffrée entre vous deux.",
                        color = K.colors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                RowDivider()
                // The identifier row shows the full contact id, not the shortened form used for
                // the name.
                RowStatic("Identifiant", contact.id, mono = true, trailing = {
                    KIconButton(KIcons.copy, "Copier", {
                        // copyText reports success as a Boolean, and the toast text follows that
                        // result.
                        toaster.show(
                            if (copyText(ctx, "Identifiant", contact.id)) "Identifiant copié"
                            else "Impossible de copier",
                        )
                    })
                })
            }
            VSpace(16.dp)
            GroupCard {
                // The label uses the same conversation-or-default fallback as changeTimer, so it
                // matches the value the picker opens on.
                RowButton("Messages éphémères", ::changeTimer, value = UiFormat.timerLabel(conv?.timer ?: defaultDm))
            }
            VSpace(16.dp)
            GroupCard {
                RowButton("Supprimer la conversation", ::deleteConvo, danger = true)
            }
            Hint(" ") // marge basse
            // Extra bottom space lets the last card scroll clear of the screen edge.
            VSpace(24.dp)
        }
    }
}

@Preview
@Composable
private fun ContactPreview() {
    // Only LocalBackend is overridden. The screen looks up b.alice.id among that backend's
    // contacts.
    val b = PreviewBackend()
    SyrodexTheme(darkTheme = false) {
        CompositionLocalProvider(LocalBackend provides b) {
            ContactScreen(userId = b.alice.id)
        }
    }
}
