/*
 * Renders the info screen for one group or channel and runs its management actions: renaming, the
 * disappearing-message timer, adding, removing, promoting and approving members, group calls, and
 * leaving. Group, conversation, contact and own-profile state come from backend flows collected as
 * Compose state, so every lookup below is redone on each recomposition and the screen follows
 * backend changes without manual refresh. Each action is a local function that launches on the
 * screen's coroutine scope, usually asks for confirmation through the dialogs local, calls one
 * backend method and reports failures through showError. When the group record is missing but a
 * conversation remains, the screen falls back to the conversation title and offers only local
 * deletion.
 */
package com.syrodex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.syrodex.app.contract.Member
import com.syrodex.app.crypto.Fingerprint
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.LocalNav
import com.syrodex.app.ui.Route
import com.syrodex.app.ui.common.Avatar
import com.syrodex.app.ui.common.GroupCard
import com.syrodex.app.ui.common.KIconButton
import com.syrodex.app.ui.common.KIcons
import com.syrodex.app.ui.common.LocalDialogs
import com.syrodex.app.ui.common.LocalToaster
import com.syrodex.app.ui.common.PrimaryButton
import com.syrodex.app.ui.common.RowButton
import com.syrodex.app.ui.common.RowDivider
import com.syrodex.app.ui.common.SecondaryButton
import com.syrodex.app.ui.common.SectionTitle
import com.syrodex.app.ui.common.TopBar
import com.syrodex.app.ui.common.VSpace
import com.syrodex.app.ui.common.pickTimer
import com.syrodex.app.ui.common.rememberMediaGate
import com.syrodex.app.ui.data.PreviewBackend
import com.syrodex.app.ui.data.UiError
import com.syrodex.app.ui.logic.UiFormat
import com.syrodex.app.ui.logic.UiRules
import com.syrodex.app.ui.profile.GroupHeroAvatar
import com.syrodex.app.ui.theme.K
import com.syrodex.app.ui.theme.SyrodexTheme
import kotlinx.coroutines.launch

@Composable
fun GroupScreen(groupId: String) {
    // Backend, navigation, dialogs and toaster come from composition locals, so a caller must
    // provide them above this screen, as the preview does for the backend.
    val backend = LocalBackend.current
    val nav = LocalNav.current
    val dialogs = LocalDialogs.current
    val toaster = LocalToaster.current
    val scope = rememberCoroutineScope()
    // Collecting these flows makes every change to groups, conversations, contacts or the own
    // profile recompose the screen.
    val groups by backend.groups.collectAsState()
    val conversations by backend.conversations.collectAsState()
    val contacts by backend.contacts.collectAsState()
    val me by backend.me.collectAsState()
    // The text of the add-member field and a busy flag; both are remembered so they survive
    // recomposition.
    var addHandle by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    val mediaGate = rememberMediaGate()

    val group = groups.find { it.id == groupId }
    // Direct-message conversations are skipped, so only the group or channel conversation sharing
    // this groupId is picked.
    val convo = conversations.find { it.groupId == groupId && it.kind != "dm" }
    // The group's kind wins and the conversation's kind is only a fallback; when neither is known
    // the screen is treated as a group.
    val isChannel = (group?.kind ?: convo?.kind) == "channel"
    val label = if (isChannel) "Canal" else "Groupe"
    val myId = me?.userId
    // The manager flag gates renaming, adding, removing and approving; only the owner role can
    // also grant or remove admin rights.
    val manager = UiRules.isManager(group, myId)
    val isOwner = UiRules.roleOf(group, myId) == "owner"
    // Offers are looked up only when the group's kind is "group", matching the condition under
    // which the call buttons are drawn.
    val callOffer = rememberGroupCallOffer(groupId, group?.kind == "group")
    val joinCall = rememberGroupCallJoin()

    // A UiError shows its own message, or the text for its code when the message is null; any
    // other exception is mapped from its raw message.
    fun showError(e: Exception) = toaster.show(
        if (e is UiError) e.message ?: UiRules.errorText(e.code) else UiRules.errorText(null, e.message)
    )

    // Name precedence is own display name (or "Moi"), then the contact's display name, then the
    // member's display name, then "@handle", then a shortened id; for example a non-contact with
    // an empty display name and handle "ana" shows as "@ana".
    fun nameOf(id: String, member: Member?): String {
        if (id == myId) return me?.displayName?.takeIf { it.isNotEmpty() } ?: "Moi"
        val contact = contacts.find { it.id == id }
        if (contact != null && contact.displayName.isNotEmpty()) return contact.displayName
        if (member?.displayName?.isNotEmpty() == true) return member.displayName!!
        return member?.handle?.let { "@$it" } ?: UiFormat.shortId(id)
    }

    // The adding flag blocks a second submit while a request is in flight, whether it comes from
    // the button or the keyboard's Done action.
    fun addMemberFromInput() {
        if (adding || group == null || !manager) return
        // The handle is normalized before both the format check and the duplicate check, so the
        // comparison with member handles uses the same form that is sent.
        val handle = UiFormat.normalizeHandle(addHandle)
        if (!UiFormat.isHandle(handle)) {
            toaster.show("@pseudo invalide"); return
        }
        if (group.members.any { it.handle == handle }) {
            toaster.show("Déjà membre"); return
        }
        // Set before launching so the Ajouter button is disabled at once; the finally block clears
        // it whether the call succeeds or fails.
        adding = true
        scope.launch {
            try {
                backend.addMember(groupId, handle)
                // The field is cleared only after a successful add, so a failed request leaves the
                // typed handle for another try.
                addHandle = ""
                toaster.show("@$handle ajouté")
            } catch (e: Exception) {
                showError(e)
            } finally {
                adding = false
            }
        }
    }

    // Nothing is sent unless the user confirms; the dialog warns that the removed member will not
    // read new messages.
    fun removeMember(member: Member) = scope.launch {
        val ok = dialogs.confirm(
            title = "Retirer ce membre ?",
            message = "${nameOf(member.id, member)} ne pourra plus lire les nouveaux messages (nouvelle clé de groupe).",
            confirmLabel = "Retirer", destructive = true,
        )
        if (!ok) return@launch
        try {
            backend.removeMember(groupId, member.id)
            toaster.show("Membre retiré")
        } catch (e: Exception) {
            showError(e)
        }
    }

    fun toggleAdmin(member: Member) = scope.launch {
        try {
            // Any role other than "admin" is switched to "admin"; owners never reach this because
            // their row shows no role buttons.
            val role = if (member.role == "admin") "member" else "admin"
            backend.setRole(groupId, member.id, role)
            toaster.show(if (role == "admin") "Administrateur nommé" else "Droits retirés")
        } catch (e: Exception) {
            showError(e)
        }
    }

    /** Approves a member that only the server listed; the safety number is shown when it can be computed. */
    fun approveMember(member: Member) = scope.launch {
        // A member without a matching contact is ignored without feedback; the approve button is
        // only drawn when such a contact exists.
        val pending = contacts.find { it.id == member.id } ?: return@launch
        // Any failure while computing the safety number becomes null, and the number is then left
        // out of the dialog text instead of aborting the approval.
        val safetyNumber = runCatching { Fingerprint.safetyNumber(me?.identityPub ?: "", pending.identityPub) }.getOrNull()
        val type = if (isChannel) "canal" else "groupe"
        val ok = dialogs.confirm(
            title = "Approuver ce membre ?",
            message = "${nameOf(member.id, member)} figure dans la liste envoyée par le serveur, mais aucun administrateur ne l’a annoncé. S’il est approuvé, il recevra la clé du $type et pourra lire les messages. N’approuvez que si vous savez qu’il en fait partie.${if (safetyNumber != null) " Empreinte de sécurité : $safetyNumber" else ""}",
            confirmLabel = "Approuver", destructive = true,
        )
        if (!ok) return@launch
        try {
            backend.approveMember(groupId, member.id)
        } catch (e: Exception) {
            showError(e)
        }
    }

    fun renameGroup() = scope.launch {
        val target = group ?: return@launch
        // A null result means the prompt was dismissed; blank names are rejected inside the
        // dialog, and the accepted name is trimmed before sending.
        val name = dialogs.prompt(
            title = "Renommer", label = "Nom", initial = target.name, confirmLabel = "Renommer",
            validate = { if (it.isBlank()) "Nom requis" else null },
        ) ?: return@launch
        try {
            backend.renameGroup(groupId, name.trim())
        } catch (e: Exception) {
            showError(e)
        }
    }

    // The timer belongs to the conversation rather than the group, so there is nothing to change
    // without one.
    fun changeTimer() = scope.launch {
        val target = convo ?: return@launch
        // The permission check runs before the picker opens, so users without the right see an
        // explanation instead of choices that would fail.
        if (!UiRules.canSetTimer(target, group, myId)) {
            toaster.show("Seuls le propriétaire et les administrateurs peuvent modifier ce réglage"); return@launch
        }
        // A null pick means the user cancelled and nothing is sent; otherwise the chosen value in
        // seconds goes to setTimer.
        val seconds = pickTimer(dialogs, target.timer) ?: return@launch
        try {
            backend.setTimer(target.id, seconds)
        } catch (e: Exception) {
            showError(e)
        }
    }

    fun leaveGroup() = scope.launch {
        // With a group record the user leaves it on the backend; without one only the local
        // conversation can be deleted.
        if (group != null) {
            val ok = dialogs.confirm(
                title = "Quitter ?",
                message = "Vous ne recevrez plus les messages de « ${group.name} » et son historique sera effacé de cet appareil.",
                confirmLabel = "Quitter", destructive = true,
            )
            if (!ok) return@launch
            try {
                backend.leaveGroup(groupId)
                // After a successful leave, both this info screen and the group's conversation
                // screen are closed so no route still shows the group.
                nav.close { r -> (r is Route.GroupInfo && r.groupId == groupId) || (r is Route.Convo && r.id == convo?.id) }
                toaster.show("Vous avez quitté ${group.name}")
            } catch (e: Exception) {
                showError(e)
            }
        } else {
            val ok = dialogs.confirm(
                title = "Supprimer la conversation ?",
                message = "L’historique local de ce groupe sera effacé.",
                confirmLabel = "Supprimer", destructive = true,
            )
            if (!ok) return@launch
            try {
                // Deletion is skipped when no conversation exists, but the matching routes are
                // still closed.
                convo?.let { backend.deleteConversation(it.id, false) }
                nav.close { r -> (r is Route.GroupInfo && r.groupId == groupId) || (r is Route.Convo && r.id == convo?.id) }
            } catch (e: Exception) {
                showError(e)
            }
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        // The gear for renaming appears only for managers of an existing group.
        TopBar(label, onBack = { nav.back() }, actions = {
            if (group != null && manager) {
                KIconButton(KIcons.Gear, "Renommer", { renameGroup() })
            }
        })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The id is passed only when the group exists, and the last argument is true only
                // for a manager of a group that has a currentKid.
                GroupHeroAvatar(
                    if (group != null) groupId else null,
                    group?.name ?: convo?.title,
                    isChannel,
                    88.dp,
                    group != null && manager && group.currentKid != null,
                )
                VSpace(10.dp)
                Text(
                    group?.name ?: convo?.title ?: label,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )
                // A missing group record means the user is no longer a member, so the subtitle
                // says so instead of describing the group.
                Text(
                    if (group != null) UiRules.groupSub(group, myId)
                    else "Vous ne faites plus partie de ce ${label.lowercase()}",
                    color = K.colors.textSecondary,
                    textAlign = TextAlign.Center,
                )
            }

            // Call controls require a real group of kind "group" and backend support for calls, so
            // channels never show them.
            if (group != null && group.kind == "group" && backend.callsAvailable) {
                val offer = callOffer
                // Announces the running call to accessibility services on the call buttons
                val callModifier = if (offer != null && !offer.other) {
                    Modifier.semantics { stateDescription = "Rejoindre l’appel de groupe en cours" }
                } else {
                    Modifier
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    // Each start goes through mediaGate with the video flag, so the call is only
                    // started from inside the gate's callback.
                    SecondaryButton(
                        "Audio",
                        { mediaGate(false) { backend.startGroupCall(groupId, false) } },
                        callModifier,
                        icon = KIcons.Phone,
                    )
                    SecondaryButton(
                        "Vidéo",
                        { mediaGate(true) { backend.startGroupCall(groupId, true) } },
                        callModifier,
                        icon = KIcons.Video,
                    )
                }
                // The bar for joining shows for any offer, whatever its other flag.
                if (offer != null) {
                    GroupCallBar(offer, { joinCall(offer) }, Modifier.padding(top = 8.dp))
                }
                VSpace(16.dp)
            }

            // The timer row needs both the group and its conversation, since the timer value is
            // read from the conversation.
            if (group != null && convo != null) {
                GroupCard {
                    RowButton(
                        "Messages éphémères",
                        { changeTimer() },
                        UiFormat.timerLabel(convo.timer),
                        chevron = true,
                    )
                }
            }

            if (group != null) {
                SectionTitle("Membres")
                if (manager) {
                    GroupCard {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Typed text is passed through handleInput on every change, and Done
                            // on the keyboard submits like the Ajouter button.
                            OutlinedTextField(
                                value = addHandle,
                                onValueChange = { addHandle = UiFormat.handleInput(it) },
                                modifier = Modifier.weight(1f),
                                placeholder = { Text("pseudo") },
                                prefix = { Text("@") },
                                keyboardOptions = KeyboardOptions(
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Ascii,
                                    imeAction = ImeAction.Done,
                                ),
                                keyboardActions = KeyboardActions(onDone = { addMemberFromInput() }),
                                singleLine = true,
                            )
                            Spacer(Modifier.width(8.dp))
                            PrimaryButton("Ajouter", { addMemberFromInput() }, enabled = !adding)
                        }
                    }
                    VSpace(8.dp)
                }
                GroupCard {
                    // Members are ordered by UiRules.sortMembers using their id, their role and
                    // the own id, and a divider separates each row from the one before.
                    UiRules.sortMembers(group.members, { it.id }, { it.role }, myId).forEachIndexed { index, member ->
                        if (index > 0) RowDivider()
                        val isMe = member.id == myId
                        val contact = contacts.find { it.id == member.id }
                        val name = nameOf(member.id, member)
                        // Handle precedence: own handle (empty if none), then the contact's, then
                        // the member's, then a shortened id.
                        val handle = if (isMe) {
                            me?.handle?.let { "@$it" } ?: ""
                        } else if (contact?.handle != null) {
                            "@${contact.handle}"
                        } else if (member.handle != null) {
                            "@${member.handle}"
                        } else {
                            UiFormat.shortId(member.id)
                        }
                        // The own row is never marked; any other member the backend does not
                        // report as attested for this group is flagged.
                        val unverified = !isMe && !backend.isAttested(groupId, member.id)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !isMe && contact != null) { nav.open(Route.Contact(member.id)) }
                                .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(name, size = 38.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    name + if (contact?.keyChange != null) " ⚠" else "",
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Row {
                                    Text(
                                        handle,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = K.colors.textSecondary,
                                    )
                                    if (unverified) {
                                        Text(
                                            if (contact != null) " · non vérifié" else " · clé refusée",
                                            style = MaterialTheme.typography.labelMedium,
                                            color = K.colors.warning,
                                        )
                                    }
                                }
                            }
                            Text(
                                UiRules.roleLabel(member.role),
                                style = MaterialTheme.typography.labelMedium,
                                color = K.colors.textSecondary,
                            )
                            // Approval needs a contact entry, the same condition approveMember
                            // checks before doing anything.
                            if (unverified && manager && contact != null) {
                                KIconButton(
                                    KIcons.Shield,
                                    "Approuver ce membre (lui envoyer la clé du groupe)",
                                    { approveMember(member) },
                                )
                            }
                            // Managers get remove buttons on every member except themselves and
                            // the owner, so an admin can remove another admin; only the owner gets
                            // the admin toggle.
                            if (manager && !isMe && member.role != "owner") {
                                if (isOwner) {
                                    KIconButton(
                                        KIcons.Gear,
                                        if (member.role == "admin") "Retirer les droits admin" else "Nommer administrateur",
                                        { toggleAdmin(member) },
                                    )
                                }
                                KIconButton(
                                    KIcons.X,
                                    "Retirer du groupe",
                                    { removeMember(member) },
                                    K.colors.danger,
                                )
                            }
                        }
                    }
                }
            }

            VSpace(16.dp)
            GroupCard {
                // The label follows the branch leaveGroup will take: deletion when the group
                // record is gone, leaving otherwise.
                RowButton(
                    if (group == null) "Supprimer la conversation"
                    else if (isChannel) "Quitter le canal" else "Quitter le groupe",
                    { leaveGroup() },
                    danger = true,
                )
            }
            VSpace(28.dp)
        }
    }
}

@Preview
@Composable
private fun GroupPreview() {
    // Only the backend local is supplied here, using PreviewBackend data under the app theme.
    val backend = PreviewBackend()
    SyrodexTheme(false) {
        CompositionLocalProvider(LocalBackend provides backend) { GroupScreen("preview") }
    }
}
