/*
 * Renders one conversation screen. It collects the backend's conversation, group, contact,
 * current-user, message and call flows and uses UiRules to derive a header, then lays out a fixed
 * header, optional call and key-change banners, a bottom-anchored message list and either a lock
 * notice or a composer. Messages go through buildEntries, which adds day separators, and the
 * result is reversed so the newest entry sits at the bottom of a reverseLayout list. Text typed in
 * Composer reaches sendText through onSend in a coroutine. messageMenu re-reads the message,
 * conversation and group from backend state after each dialog, before it acts.
 */
package com.syrodex.app.ui.screens

import com.syrodex.app.contract.Conversation
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.common.Toaster
import androidx.compose.runtime.State
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.Group
import com.syrodex.app.contract.Message
import com.syrodex.app.ui.AppVisibility
import com.syrodex.app.ui.CallOverlay
import com.syrodex.app.ui.SyrodexRoot
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.LocalNav
import com.syrodex.app.ui.Nav
import com.syrodex.app.ui.Route
import com.syrodex.app.ui.common.Avatar
import com.syrodex.app.ui.common.KIconButton
import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.KIcons
import com.syrodex.app.ui.common.LocalDialogs
import com.syrodex.app.ui.common.LocalToaster
import com.syrodex.app.ui.common.WarnBanner
import com.syrodex.app.ui.common.avatarKindOf
import com.syrodex.app.ui.common.copyText
import com.syrodex.app.ui.common.pickTimer
import com.syrodex.app.ui.common.rememberMediaGate
import com.syrodex.app.ui.data.PreviewBackend
import com.syrodex.app.ui.data.UiError
import com.syrodex.app.ui.data.UiMe
import com.syrodex.app.ui.logic.ChatVisibility
import com.syrodex.app.ui.logic.UiFormat
import com.syrodex.app.ui.logic.UiRules
import com.syrodex.app.ui.theme.K
import com.syrodex.app.ui.theme.SyrodexTheme
import kotlinx.coroutines.launch

/**
 * Vue de conversation : en-tête, fil des messages et composeur.
 */
@Composable
fun ConversationScreen(convId: String) {
    // The composition locals supply the backend, navigation, dialogs and toasts.
    // rememberCoroutineScope is tied to this composition, so jobs launched here are cancelled when
    // the screen leaves it.
    val backend = LocalBackend.current
    val nav = LocalNav.current
    val dialogs = LocalDialogs.current
    val toaster = LocalToaster.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val conversations by backend.conversations.collectAsState()
    val groups by backend.groups.collectAsState()
    // The contacts and current-user State objects are kept as well as their values, so
    // ConversationItem and messageMenu can read the value current when they run, not the value
    // captured at composition.
    val contactsState = backend.contacts.collectAsState()
    val contacts by contactsState
    val meState = backend.me.collectAsState()
    val me by meState
    // remember(convId) keeps one message flow across recompositions and asks backend.messages for
    // a new one only when convId changes.
    val messages by remember(convId) { backend.messages(convId) }.collectAsState()
    val fg by AppVisibility.foreground.collectAsState()
    val call by backend.call.collectAsState()
    val callMin by CallOverlay.minimized.collectAsState()
    // Only the markSeen effect below uses visible.
    val visible = ChatVisibility.visible(fg, call, callMin)

    // Vérifie les permissions médias avant un appel.
    val gate = rememberMediaGate()

    // En quittant : la conversation n'est plus "ouverte".
    DisposableEffect(convId) {
        // Keyed on convId, so switching conversations runs the old onDispose (null) before the new
        // id is registered.
        backend.openedConvo(convId)
        onDispose { backend.openedConvo(null) }
    }

    // LaunchedEffect is placed before the early return so it is still in the composition, and
    // still fires, once the conversation is gone. Its key changes only when c flips between null
    // and non-null, so close runs once per disappearance.
    val c = conversations.firstOrNull { it.id == convId }
    // Conversation disparue : on ferme l'écran.
    LaunchedEffect(c == null) {
        if (c == null) nav.close { it is Route.Convo && it.id == convId }
    }
    if (c == null) return

    // group is looked up only for non-DM kinds and peer only for DMs. A DM whose peerId is missing
    // from contacts gives peer == null, so convoHeader receives false for its fourth argument.
    val group = if (c.kind != "dm") groups.firstOrNull { it.id == c.groupId } else null
    val peer = if (c.kind == "dm") contacts.firstOrNull { it.id == c.peerId } else null
    val head = UiRules.convoHeader(c, group, peer?.handle, peer != null, me?.userId)

    // Appel de groupe en cours.
    val groupOffer = rememberGroupCallOffer(
        c.groupId, c.kind == "group" && !c.left,
    )
    val joinGroupOffer = rememberGroupCallJoin()

    // Réglage des messages éphémères ; les droits sont vérifiés au moment d'ouvrir le réglage.
    fun changeTimer() = scope.launch {
        if (!UiRules.canSetTimer(c, group, me?.userId)) {
            toaster.show("Seuls le propriétaire et les administrateurs peuvent modifier ce réglage")
            return@launch
        }
        val timer = pickTimer(dialogs, c.timer) ?: return@launch
        try {
            backend.setTimer(convId, timer)
        } catch (e: Exception) {
            toaster.show(e.errorOf())
        }
    }

    // Appel audio ou vidéo : vers le contact en DM, sinon appel de groupe.
    fun startCall(video: Boolean) {
        gate(video) {
            if (c.kind == "dm" && c.peerId != null) {
                backend.startCall(c.peerId, video)
            } else if (c.kind == "group" && !c.left && c.groupId != null) {
                backend.startGroupCall(c.groupId, video)
            }
        }
    }

    // Marque lu tant que le fil est visible.
    LaunchedEffect(convId, messages.size, visible) {
        if (visible) backend.markSeen(convId)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            // Le composeur doit remonter quand le clavier s'ouvre : on pousse le contenu.
            .imePadding(),
    ) {
        // En-tête fixe.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header row is 60dp high. The title block takes the remaining width, so the
            // action buttons keep their size.
            KIconButton(KIcons.Back, "Retour", onClick = { nav.back() })
            // Bloc cliquable → fiche contact (DM) ou infos groupe.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // When the peer or the groupId is null, the tap does nothing.
                        if (c.kind == "dm") {
                            peer?.let { nav.open(Route.Contact(it.id)) }
                        } else {
                            c.groupId?.let { nav.open(Route.GroupInfo(it)) }
                        }
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar gets peerId only for DMs and groupId only for other kinds. The other
                // argument stays null.
                Avatar(c.title, c.kind.avatarKindOf(), 38.dp, if (c.kind == "dm") c.peerId else null, if (c.kind != "dm") c.groupId else null)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(c.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        head.sub,
                        style = MaterialTheme.typography.labelMedium,
                        color = K.colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The timer button is hidden once the user has left the conversation. Its rights check
            // happens in changeTimer.
            if (!c.left) {
                KIconButton(
                    KIcons.Timer,
                    "Messages éphémères",
                    onClick = { changeTimer() },
                )
            }
            // Both call buttons need head.callable and backend.callsAvailable. When a group call
            // offer exists and other is false, only their labels change; the action is still
            // startCall.
            if (head.callable && backend.callsAvailable) {
                KIconButton(
                    KIcons.Phone,
                    if (groupOffer != null && !groupOffer.other) "Rejoindre l’appel de groupe en cours" else "Appel audio",
                    onClick = { startCall(false) },
                )
                KIconButton(
                    KIcons.Video,
                    if (groupOffer != null && !groupOffer.other) "Rejoindre l’appel de groupe en cours" else "Appel vidéo",
                    onClick = { startCall(true) },
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = K.colors.border.copy(alpha = 0.6f))

        // Invite à rejoindre un appel de groupe déjà en cours.
        if (groupOffer != null && backend.callsAvailable) {
            // The join bar uses the same offer object that the header labels read.
            GroupCallBar(groupOffer, { joinGroupOffer(groupOffer) })
        }

        // Avertissement — changement de clé : mène à la fiche du contact.
        if (peer?.keyChange != null) {
            // The button opens the contact screen, where the fingerprint can be checked.
            WarnBanner(
                "La clé de sécurité de ce contact a changé. Vérifiez l’empreinte avant d’accepter.",
                "Vérifier",
                { nav.open(Route.Contact(peer.id)) },
            )
        }

        // Liste des messages. reverseLayout = ancrée en bas, défile vers le passé; on insère un
        // séparateur de jour quand le jour change.
        val entries = remember(messages) { buildEntries(messages) }
        // entries is rebuilt only when a new messages list instance arrives. The same instance
        // keeps the previous separators.
        val listState = rememberLazyListState()
        // Auto-scroll en bas à la réception, sauf si l'utilisateur est remonté lire l'historique.
        LaunchedEffect(messages.size) {
            // In the reversed list, index 0 is the bottom spacer and index 1 the newest entry, so
            // an index of 2 or less means the user is at or near the bottom. At index 5 the user
            // is reading history, and no jump happens. Keyed on size, so edits that keep the count
            // do not scroll.
            if (listState.firstVisibleItemIndex <= 2) listState.animateScrollToItem(0)
        }

        // The list takes the weight between header and footer. With imePadding on the column, it
        // shrinks when the keyboard opens.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Premier item rendu = bas de l'écran : marge basse.
            item { Spacer(Modifier.height(8.dp)) }

            // Clé stable : id du message ou du séparateur de jour.
            val rev = entries.asReversed()
            // rev is a reversed view of entries, with the newest entry first, drawn at the bottom.
            // Day keys are "day:" plus the id of that day's first message, so they never equal
            // that message's own key.
            items(
                rev.size,
                key = ItemsKeyLookup({ if (it is Entry.Msg) it.m.id else (it as Entry.Day).key }, rev),
                contentType = ItemsContentTypeLookup({ it::class }, rev),
            ) { i ->
                ConversationItem(rev, i, c, group, context, meState, backend, convId, scope, toaster, dialogs, contactsState)
            }

            // The last item is drawn at the top, so it pads the oldest end of the history.
            item { Spacer(Modifier.height(8.dp)) }
        }

        // Pied : texte de blocage, ou composeur.
        val locked = head.locked
        // A non-null head.locked replaces the composer entirely, so nothing can be typed or sent.
        if (locked != null) {
            Text(
                locked,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = K.colors.textSecondary,
                textAlign = TextAlign.Center,
            )
        } else {
            // The send runs in the screen scope, so leaving the screen cancels a send still in
            // progress.
            Composer(convId = convId, nav = nav, onSend = { text ->
                scope.launch { sendText(backend, convId, text, toaster) }
            })
        }
    }
}

/** Nom d'un expéditeur (moi, contact ou membre du groupe), sinon id tronqué. */
internal fun nameOf(
    group: Group?,
    me: UiMe?,
    contacts: List<Contact>,
    id: String,
): String {
    // Lookup order is current user, then contacts, then group members, then a short id. If me is
    // null, the comparison is against null and always fails, because id is non-null. A current
    // user with no display name gets "Moi".
    if (id == me?.userId) return me?.displayName ?: "Moi"
    contacts.firstOrNull { it.id == id }?.let {
        val h = it.handle
        // A contact with an empty display name and handle "bob" shows "@bob". With no handle
        // either, the short id is shown.
        return it.displayName.ifEmpty { if (h != null) "@$h" else UiFormat.shortId(id) }
    }
    if (group != null) {
        // members may be null. In that case, the search falls through to the short id.
        group.members?.firstOrNull { it.id == id }?.let { member ->
            val h = member.handle
            return member.displayName.ifEmpty { if (h != null) "@$h" else UiFormat.shortId(id) }
        }
    }
    return UiFormat.shortId(id)
}

/** Texte d'erreur à afficher : message de l'erreur UI, sinon texte dérivé de son code. */
internal fun Exception.errorOf(): String =
    if (this is UiError) message ?: UiRules.errorText(code) else UiRules.errorText(null, message)

/* ─────────── Éléments ─────────── */

// Insère un séparateur de jour à chaque changement de jour.
private fun buildEntries(list: List<Message>): List<Entry> {
    // The capacity reserves 8 extra slots for separators, so a typical list does not need to grow.
    val out = ArrayList<Entry>(list.size + 8)
    // now is read once, so every label in a build is relative to the same instant.
    val now = System.currentTimeMillis()
    var lastTs: Long? = null
    for (m in list) {
        val last = lastTs
        // Each message is compared with the timestamp that opened the current day, not with the
        // previous message. For messages at day1 10:00, day1 23:00 and day2 01:00, separators
        // appear before the first and the third. An empty label adds no separator but still starts
        // a new day.
        if (last == null || !UiFormat.sameDay(m.ts, last)) {
            val label = UiFormat.fmtDay(m.ts, now)
            if (label.isNotEmpty()) out.add(Entry.Day("day:${m.id}", label))
            lastTs = m.ts
        }
        out.add(Entry.Msg(m))
    }
    return out
}

/**
 * A full-width row with the label centred and 8dp above and below.
 */
@Composable
internal fun DaySeparator(text: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.labelSmall, color = K.colors.textSecondary)
    }
}

/**
 * Bulle de message. Appui long → menu d'actions, appui court → [onTap].
 * Système → message centré sans bulle.
 */
@Composable
fun MessageBubble(
    m: Message,
    /** Nom affiché au-dessus (groupe, messages reçus). */
    sender: String?,
    onMenu: () -> Unit,
    onTap: (() -> Unit)? = null,
) {
    // System messages return before combinedClickable, so they get no tap, no long-press menu, no
    // sender, no time and no ticks.
    if (m.system) {
        // Système : centré, discret, sans bulle ni tiques.
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                m.text,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(K.colors.border.copy(alpha = 0.3f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = K.colors.textSecondary,
                textAlign = TextAlign.Center,
            )
        }
        return
    }

    // Outgoing bubbles are aligned to the end, incoming ones to the start. Each side has its own
    // background, text and meta colours.
    val outgoing = m.mine
    val bg = if (outgoing) K.colors.bubbleOut else K.colors.bubbleIn
    val fg = if (outgoing) K.colors.bubbleOutText else K.colors.bubbleInText
    val metaTint = if (outgoing) K.colors.bubbleOutText.copy(alpha = 0.75f) else K.colors.textSecondary

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Bubbles are capped at 300dp wide. The bottom corner on the sender's side is 4dp instead
        // of 18dp: bottom-end for outgoing, bottom-start for incoming.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 18.dp,
                        topEnd = 18.dp,
                        bottomStart = if (outgoing) 18.dp else 4.dp,
                        bottomEnd = if (outgoing) 4.dp else 18.dp,
                    ),
                )
                .background(bg)
                .combinedClickable(onClick = { onTap?.invoke() }, onLongClick = onMenu, onLongClickLabel = "Actions sur le message")
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The caller passes a name only when one should be shown. null hides the line.
            if (sender != null) {
                Text(sender, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            }

            Text(m.text, style = MaterialTheme.typography.bodyLarge, color = fg)

            // Horodatage + tiques pour les messages envoyés.
            Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // The timer icon shows for any expiry mode other than "off".
                if (m.exp != null && m.exp!!.mode != "off") {
                    Icon(KIcons.Timer, "Éphémère", modifier = Modifier.size(12.dp), tint = metaTint)
                    Spacer(Modifier.width(3.dp))
                }
                Text(UiFormat.fmtTime(m.ts), fontSize = 11.sp, color = metaTint)
                // Ticks appear only on own messages. A failed message is drawn bold in the danger
                // colour, and screen readers hear ticksTitle instead of the tick characters.
                if (m.mine) {
                    val ticks = UiRules.ticks(m)
                    if (ticks.isNotEmpty()) {
                        Spacer(Modifier.width(4.dp))
                        Text(
                            ticks,
                            fontSize = 11.sp,
                            color = if (m.failed) K.colors.danger else metaTint,
                            fontWeight = if (m.failed) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.semantics { contentDescription = UiRules.ticksTitle(m) },
                        )
                    }
                }
            }
        }
    }
}

/* ─────────── Composeur ─────────── */

@Composable
private fun Composer(
    convId: String,
    nav: Nav,
    onSend: (String) -> Unit,
) {
    // Le brouillon vit dans Nav.
    var text by remember(convId) { mutableStateOf(nav.draft(convId)) }
    // edit writes both the local state and the draft in Nav. The draft survives this composable,
    // and remember(convId) reloads it when the conversation changes.
    fun edit(v: String) {
        text = v
        nav.setDraft(convId, v)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // A longer paste is cut to its first 20000 characters. Past 6 lines, the field scrolls.
        TextField(
            value = text,
            // Saisie plafonnée à 20 000 caractères.
            onValueChange = { edit(it.take(20000)) },
            modifier = Modifier.weight(1f).heightIn(min = 44.dp),
            placeholder = { Text("Message…") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            shape = RoundedCornerShape(20.dp),
            maxLines = 6,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = K.colors.border.copy(alpha = 0.35f),
                unfocusedContainerColor = K.colors.border.copy(alpha = 0.35f),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        Spacer(Modifier.width(8.dp))
        // Bouton envoyer.
        val canSend = text.isNotBlank()
        // edit("") runs before onSend, so the draft is cleared even if the send later fails.
        IconButton(
            onClick = {
                val t = text.trim()
                // Rien n'est envoyé si le texte est vide une fois épuré.
                if (t.isNotEmpty()) { edit(""); onSend(t) }
            },
            enabled = canSend,
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (canSend) MaterialTheme.colorScheme.primary else K.colors.border),
        ) {
            Icon(KIcons.Send, "Envoyer", modifier = Modifier.size(19.dp), tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/**
 * Previews the whole app root in light theme against the preview backend.
 */
@Preview(showBackground = true)
@Composable
private fun ConversationPreview() {
    val b = PreviewBackend()
    SyrodexTheme(false) { SyrodexRoot(b) }
}

@Preview(showBackground = true)
@Composable
private fun BubblesPreview() {
    // Draws a few bubbles directly in dark theme from the preview backend's message list, with no
    // sender and a no-op menu.
    val b = PreviewBackend()
    SyrodexTheme(true) {
        Column {
            // Aperçu direct de quelques bulles.
            val msgs = b.messages("d:${b.alice.id}").value
            msgs.forEach { MessageBubble(it, sender = null, onMenu = {}) }
        }
    }
}

// Renvoie un message en échec.
internal fun retry(scope: CoroutineScope, backend: UiBackend, toaster: Toaster, id: String) = scope.launch {
    // Launches in the caller's scope. A failure is shown as a toast, not thrown.
    try {
        backend.retryMessage(id)
    } catch (e: Exception) {
        toaster.show(e.errorOf())
    }
}

// Menu d'actions d'un message.
internal fun messageMenu(
    scope: CoroutineScope,
    c: Conversation,
    group: Group?,
    dialogs: Dialogs,
    backend: UiBackend,
    convId: String,
    toaster: Toaster,
    context: Context,
    me: State<UiMe?>,
    m: Message,
) = scope.launch {
    // System messages get no menu.
    if (m.system) return@launch
    // Copy and delete-for-me are always offered. Retry appears only for failed messages, and
    // delete-for-everyone only when canDeleteForAll allows it at the moment the menu opens.
    val options = buildList {
        add(Dialogs.Choice("Copier", "copy", KIcons.Copy))
        if (m.failed) add(Dialogs.Choice("Réessayer", "retry", KIcons.Send))
        add(Dialogs.Choice("Supprimer pour moi", "me", KIcons.Trash))
        if (UiRules.canDeleteForAll(m, c, group, me.value?.userId)) {
            add(Dialogs.Choice("Supprimer pour tout le monde", "all", KIcons.Trash, true))
        }
    }
    val title = UiFormat.expiryTitle(m.exp, m.expiresAt, System.currentTimeMillis())
    // A null choice means the dialog was dismissed.
    val picked = dialogs.choose("Message", options, title) ?: return@launch
    // Relit le message courant depuis le flux ; abandon s'il a disparu.
    val fresh = backend.messages(convId).value.firstOrNull { it.id == m.id } ?: return@launch
    when (picked) {
        "retry" -> retry(scope, backend, toaster, m.id)
        "copy" -> toaster.show(if (copyText(context, "Message", fresh.text)) "Message copié" else "Impossible de copier")
        "me" -> try {
            backend.deleteForMe(convId, listOf(m.id))
        } catch (e: Exception) {
            toaster.show(e.errorOf())
        }
        "all" -> {
            // Deleting for everyone needs a second, destructive confirmation.
            val ok = dialogs.confirm(
                "Supprimer pour tout le monde ?",
                "Le message sera effacé chez tous les participants, sans possibilité d’annuler.",
                "Supprimer", destructive = true,
            )
            if (ok) {
                // Rejoue les règles sur l'état courant : droit et participants ont pu changer.
                val conv = backend.conversations.value.firstOrNull { it.id == convId } ?: return@launch
                val target = backend.messages(convId).value.firstOrNull { it.id == m.id } ?: return@launch
                val grp = if (conv.kind != "dm") backend.groups.value.firstOrNull { it.id == conv.groupId } else null
                if (!UiRules.canDeleteForAll(
                        target, conv, grp, me.value?.userId,
                    )
                ) {
                    return@launch
                }
                try {
                    // Only this message's id is sent. Failures are toasted through errorOf.
                    backend.deleteForEveryone(convId, listOf(m.id))
                } catch (e: Exception) {
                    toaster.show(e.errorOf())
                }
            }
        }
    }
}
