/*
 * Renders the conversation list: a header with the network state and a new-conversation button, a
 * search bar, and a lazy list showing either every conversation row or, while a query is typed,
 * local matches plus a single global handle lookup. ChatListScreen collects the backend flows and
 * merges conversations with contacts that have no conversation into Item entries, which it filters
 * locally by name and handle. A LaunchedEffect keyed on the query and a retry counter debounces
 * and runs the remote lookup. Its RemoteSearch result is shared state that the list, the Enter
 * handler and the network-recovery effect all read and rewrite. Opening any entry clears the
 * search first, then goes through openEntry or openItem, which create a direct conversation on
 * demand before navigating.
 */
package com.syrodex.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.CoroutineScope
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.Nav
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.syrodex.app.R
import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.NetState
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.LocalNav
import com.syrodex.app.ui.common.AvatarKind
import com.syrodex.app.ui.common.Avatar
import com.syrodex.app.ui.common.CountPill
import com.syrodex.app.ui.common.Dot
import com.syrodex.app.ui.common.Hint
import com.syrodex.app.ui.common.KIconButton
import com.syrodex.app.ui.common.KIcons
import com.syrodex.app.ui.common.WarnBanner
import com.syrodex.app.ui.common.avatarKindOf
import com.syrodex.app.ui.common.LocalDialogs
import com.syrodex.app.ui.common.LocalToaster
import com.syrodex.app.ui.data.PreviewBackend
import com.syrodex.app.ui.data.UiError
import com.syrodex.app.ui.logic.RemoteSearch
import com.syrodex.app.ui.logic.SearchArm
import com.syrodex.app.ui.logic.UiFormat
import com.syrodex.app.ui.logic.UiRules
import com.syrodex.app.ui.theme.K
import com.syrodex.app.ui.theme.SyrodexTheme

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Milliseconds handed to delay before a remote lookup, skipped when arm.skipsDebounce says so for
 * that handle.
 */
private const val SEARCH_DEBOUNCE = 400L

/** Liste des conversations + recherche + création. */
@Composable
fun ChatListScreen() {
    val b = LocalBackend.current
    val nav = LocalNav.current
    val dialogs = LocalDialogs.current
    val toaster = LocalToaster.current
    val scope = rememberCoroutineScope()
    val net by b.netState.collectAsState()
    val conversations by b.conversations.collectAsState()
    val missedRows by b.missedRows.collectAsState()
    val contacts by b.contacts.collectAsState()
    val groups by b.groups.collectAsState()
    val me by b.me.collectAsState()
    // Kept as a MutableState object, not only delegated, because openItem receives it and clears
    // the query from outside this composable.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val remoteState = remember { mutableStateOf<RemoteSearch?>(null) }
    var remote by remoteState
    // Incrementing this restarts the lookup effect with the same query; the network-recovery
    // effect and Enter on a waiting search both rely on it.
    var retryTick by remember { mutableIntStateOf(0) }
    // Remembered so its state survives recomposition; every input change calls onInput, and its
    // answers decide debounce skipping, auto-opening and reconnection retries.
    val arm = remember { SearchArm() }
    // Stops openFound from launching a second open while one is still running; cleared in finally.
    var opening by remember { mutableStateOf(false) }
    // Maps contact id to contact, rebuilt only when the contacts list changes; used to find the
    // handle of a direct conversation's peer.
    val byId = remember(contacts) { contacts.associateBy { it.id } }

    // Recomputed only when conversations or missed-call rows emit a new value.
    val chatRows = remember(conversations, missedRows) {
        UiRules.chatRows(conversations, missedRows)
    }

    /** Efface la requête et le résultat de la recherche globale. */
    fun clearSearch() {
        query = ""
        remote = null
        arm.onInput()
    }

    /** Ouvre ou crée la conversation avec un pseudo trouvé en recherche globale. */
    fun openFound(r: RemoteSearch) {
        val u = r.user
        // Returns early when an open is already running, when the result is not FOUND, or when it
        // carries no user.
        if (opening || r.state != UiRules.Remote.FOUND || u == null) return
        opening = true
        scope.launch {
            try {
                val created = b.openFound(u)
                clearSearch()
                nav.openConvo(created.id)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // Null for any exception that is not a UiError; remoteOfOpenError then picks the
                // state shown in place of FOUND.
                val errCode = (e as? UiError)?.code
                val state = UiRules.remoteOfOpenError(errCode)
                // N'écrase l'affichage que si cette recherche est encore la dernière.
                if (remote == r) remote = r.copy(state = state)
                // Prefers the UiError's own message, otherwise builds the text from the new state
                // and the handle.
                toaster.show((e as? UiError)?.message ?: UiRules.remoteText(state, r.handle))
            } finally {
                // In finally so the flag clears after success, failure and cancellation alike.
                opening = false
            }
        }
    }

    // Chat rows come first, then contacts without a conversation; byId is derived from contacts,
    // so keying on contacts also covers it.
    val items = remember(chatRows, contacts, groups, me) {
        val fromChats = chatRows.map { c ->
            val contact = if (c.kind == "dm") c.peerId?.let { byId[it] } else null
            Item(
                name = c.title,
                handle = contact?.handle.orEmpty(),
                userId = if (c.kind == "dm") c.peerId else null,
                conv = c,
            )
        }
        // Peer ids of direct rows, handed to peopleWithoutConvo with the own user id and a contact
        // test; each person it returns becomes an Item with no conversation.
        val covered = fromChats.mapNotNull { it.userId }.toSet()
        val fromContacts = UiRules.peopleWithoutConvo(contacts, covered, me?.userId) { b.isContact(it) }
            .map { p -> Item(nameOf(p), p.handle.orEmpty(), p.id, null) }
        fromChats + fromContacts
    }
    // Empty while the query is blank, since the list then shows chatRows instead.
    val filtered = if (query.isNotBlank())
        UiFormat.searchFilter(items, query, { it.name }, { it.handle })
    else emptyList()

    // Any change of query or retryTick cancels the running block, pending delay or lookup
    // included, and starts over; this is what turns the delay into a debounce.
    LaunchedEffect(query, retryTick) {
        val handle = UiFormat.searchHandle(query)
        // A query that searchHandle does not turn into a handle clears the global result.
        if (handle == null) {
            remote = null
            return@LaunchedEffect
        }
        // The own handle resolves to SELF without touching the network.
        if (handle == me?.handle) {
            remote = RemoteSearch(handle, UiRules.Remote.SELF)
            return@LaunchedEffect
        }
        // Keeps an existing result for the same handle, so an edit that normalizes to the same
        // handle does not query again. OFFLINE, ERROR and WAIT are re-run; WAIT is among them
        // because a run cancelled mid-way leaves it behind. Example: FOUND for "alice" is kept,
        // OFFLINE for "alice" is looked up again.
        val keep = remote
        if (keep != null && keep.handle == handle &&
            keep.state != UiRules.Remote.OFFLINE && keep.state != UiRules.Remote.ERROR &&
            keep.state != UiRules.Remote.WAIT
        ) return@LaunchedEffect

        // WAIT stays visible through both the debounce and the lookup.
        remote = RemoteSearch(handle, UiRules.Remote.WAIT)
        if (!arm.skipsDebounce(handle)) delay(SEARCH_DEBOUNCE)
        // Reads the flow's current value rather than net, which was captured before the delay.
        if (b.netState.value != NetState.Online) {
            remote = RemoteSearch(handle, UiRules.Remote.OFFLINE)
            return@LaunchedEffect
        }
        val result: RemoteSearch = try {
            val p = b.lookup(handle)
            when {
                p == null -> RemoteSearch(handle, UiRules.Remote.NONE)
                // Only an exact handle match counts as found: searching "bob" and getting back a
                // profile whose handle normalizes to "bobby" gives NONE.
                UiFormat.normalizeHandle(p.handle) != handle -> RemoteSearch(handle, UiRules.Remote.NONE)
                // The lookup can return the own account under another spelling of the handle, so
                // the id is checked as well.
                p.id == me?.userId -> RemoteSearch(handle, UiRules.Remote.SELF)
                else -> RemoteSearch(handle, UiRules.Remote.FOUND, p)
            }
        } catch (c: CancellationException) {
            // Rethrown so a superseded run ends here instead of writing a stale result.
            throw c
        } catch (e: UiError) {
            // Backend error codes map to their own remote states; any other exception becomes
            // ERROR.
            RemoteSearch(handle, UiRules.remoteOfError(e.code))
        } catch (e: Exception) {
            RemoteSearch(handle, UiRules.Remote.ERROR)
        }
        remote = result
        // Auto-open is offered only when no dialog is open and the navigation stack is empty;
        // arm.onResult makes the final choice.
        if (arm.onResult(result, handle, !dialogs.isOpen && nav.stack.isEmpty())) {
            openFound(result)
        }
    }

    LaunchedEffect(net) {
        // onNetBack returns a replacement result or null; on a replacement, bumping retryTick
        // reruns the lookup effect.
        val action = arm.onNetBack(net, remote) ?: return@LaunchedEffect
        remote = action
        retryTick++
    }

    // Priority: first local match, then a FOUND global result, then a search still waiting, which
    // arm.onEnter records before retryTick restarts the lookup, where arm.skipsDebounce is
    // consulted again.
    fun enter() {
        val top = filtered.firstOrNull()
        val r = remote
        when {
            top != null -> openItem(scope, arm, queryState, remoteState, nav, b, toaster, top)
            r != null && r.state == UiRules.Remote.FOUND -> openFound(r)
            r != null && r.state == UiRules.Remote.WAIT -> {
                arm.onEnter(r.handle)
                retryTick++
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // En-tête : titre + statut réseau
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Syrodex", style = MaterialTheme.typography.headlineMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Dot(
                        when (net) {
                            NetState.Online -> K.colors.success
                            NetState.Connecting -> K.colors.warning
                            else -> K.colors.textSecondary
                        },
                        8.dp,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        UiRules.netStatusText(net),
                        color = K.colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The value NewConvoChooser returns is invoked inside a coroutine launched on this
            // screen's scope.
            KIconButton(KIcons.Plus, "Nouveau", { scope.launch { NewConvoChooser(dialogs, nav)() } })
        }

        // Input is cut to 64 characters and each change also notifies arm.
        SearchBar(
            query,
            { query = it.take(64); arm.onInput() },
            { clearSearch() },
            ::enter,
        )

        // Shown only in the Replaced state; its button calls resumeHere.
        if (net == NetState.Replaced) {
            WarnBanner(
                "Ce compte est ouvert sur un autre appareil : le chat et les appels sont en pause ici.",
                "Reprendre ici",
                { b.resumeHere() },
            )
        }

        when {
            // The empty placeholder appears only with a blank query and no chats; any query shows
            // the results list, even with no conversations.
            query.isBlank() && chatRows.isEmpty() -> EmptyChats()
            else -> LazyColumn(Modifier.fillMaxSize()) {
                if (query.isBlank()) {
                    items(
                        chatRows.size,
                        key = ConvoKeyLookup({ (it as Conversation).id }, chatRows),
                        contentType = ConvoContentTypeLookup(DefaultContentType, chatRows),
                    ) { i ->
                        // The row content object is called directly: Compose can't take a class as
                        // the item lambda itself.
                        ConvoItemContent(chatRows, nav, scope, b, toaster).invoke(this, i)
                    }
                } else {
                    if (filtered.isNotEmpty()) {
                        item {
                            Text(
                                "Conversations et contacts",
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                                color = K.colors.textSecondary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        // Keys are "f:" plus the conversation id, or the user id for a contact
                        // with no conversation, so chat and contact entries stay distinct.
                        items(
                            filtered.size,
                            key = ItemKeyLookup({ "f:" + ((it as Item).conv?.id ?: it.userId) }, filtered),
                            contentType = ItemContentTypeLookup(DefaultContentType, filtered),
                        ) { i ->
                            ItemContent(filtered, arm, nav, scope, b, toaster, queryState, remoteState).invoke(this, i)
                        }
                    }
                    val r = remote
                    // When the found user already appears among the local matches, the global
                    // section is hidden so the same person is not listed twice.
                    val found = r != null && r.state == UiRules.Remote.FOUND && filtered.any { it.userId == r.user?.id }
                    // "Aucun résultat" appears only when there is no global result to show and no
                    // local match.
                    if (r != null && !found) {
                        item {
                            Text(
                                "Recherche globale",
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                                color = K.colors.textSecondary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        item {
                            if (r.state == UiRules.Remote.FOUND) {
                                val u = r.user
                                // Display name is trimmed and capped at 60 characters; a blank
                                // name falls back to "@" plus the handle.
                                val nm = u?.displayName?.trim()?.take(60)?.takeIf { it.isNotEmpty() }
                                    ?: ("@" + r.handle)
                                PersonRow(nm, r.handle, { openFound(r) }, r.user?.id)
                            } else {
                                Hint(UiRules.remoteText(r.state, r.handle))
                            }
                        }
                    } else if (filtered.isEmpty()) {
                        item { Hint("Aucun résultat") }
                    }
                }
                // Bottom spacing after the last entry in both modes.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/** Nom affiché d'un contact : nom, sinon @pseudo, sinon identifiant court. */
private fun nameOf(c: Contact): String =
    c.displayName.ifEmpty {
        // Example: empty display name with handle "ana" gives "@ana"; a null or empty handle falls
        // back to UiFormat.shortId of the id.
        if (!c.handle.isNullOrEmpty()) "@" + c.handle else UiFormat.shortId(c.id)
    }

@Composable
private fun SearchBar(query: String, onChange: (String) -> Unit, onClear: () -> Unit, onEnter: () -> Unit) {
    // The clear icon exists only while text is present, and the keyboard's Search action calls
    // onEnter.
    TextField(
        value = query,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { Text("Rechercher (@pseudo)") },
        leadingIcon = { Icon(KIcons.Search, null, tint = K.colors.textSecondary) },
        trailingIcon = if (query.isNotEmpty()) { { IconButton(onClear) { Icon(KIcons.X, "Effacer") } } } else null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onEnter() }),
        shape = RoundedCornerShape(11.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = K.colors.border.copy(alpha = 0.35f),
            unfocusedContainerColor = K.colors.border.copy(alpha = 0.35f),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

@Composable
private fun EmptyChats() {
    // Shown when there are no conversations and no query.
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.syrodex_logo), null, Modifier.size(96.dp))
        Spacer(Modifier.height(12.dp))
        Text("Aucune conversation", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text("Cherche un @pseudo dans la barre ci-dessus, ou appuie sur + pour écrire, créer un groupe ou un canal.", color = K.colors.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun ConvoRow(c: Conversation, onClick: () -> Unit) {
    // Missed calls take precedence over unread: the preview turns danger-colored and the pill
    // shows the missed-call count instead of the unread badge.
    val missed = c.missedCalls > 0
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only direct conversations pass a peer id; every other kind passes its group id.
        Avatar(c.title, c.kind.avatarKindOf(), peerId = c.peerId.takeIf { c.kind == "dm" }, groupId = c.groupId.takeIf { c.kind != "dm" })
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The time is shown only when there is a last message or a missed call, so an
                // empty conversation shows none.
                val time = if (!c.lastText.isNullOrEmpty() || missed) UiFormat.fmtListTime(c.listAt) else ""
                if (time.isNotEmpty()) Text(time, color = K.colors.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unread conversations get a medium-weight preview even when missed calls set its
                // color.
                Text(UiRules.convoPreview(c),
                    color = if (missed) K.colors.danger else K.colors.textSecondary,
                    fontWeight = if (c.unread > 0) FontWeight.Medium else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                if (missed) CountPill(c.missedCalls.toString(), K.colors.danger)
                else if (c.unread > 0) CountPill(UiFormat.badge(c.unread))
            }
        }
    }
}

@Composable
fun PersonRow(name: String, handle: String, onClick: () -> Unit, userId: String? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name, AvatarKind.PERSON, peerId = userId)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(if (handle.isNotEmpty()) "@$handle" else "Contact", color = K.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Renders the full screen with the theme's first argument false.
 */
@Preview @Composable private fun ChatListPreview() { SyrodexTheme(false) { ChatListScreen() } }
/**
 * Renders every conversation of PreviewBackend as rows with the theme's first argument true.
 */
@Preview @Composable private fun ChatRowPreview() { val b = PreviewBackend(); SyrodexTheme(true) { Box { Column { b.conversations.value.forEach { ConvoRow(it) {} } } } } }

/** Ouvre une conversation de la liste (virtuelle → la crée à la volée). */
internal fun openEntry(nav: Nav, scope: CoroutineScope, b: UiBackend, toaster: Toaster, c: Conversation) {
    // A virtual row with a peer has a direct conversation created first, then opened by its new
    // id; on failure a toast shows the message, or "Erreur" when it has none.
    val peer = c.peerId
    if (c.virtual && peer != null) {
        scope.launch {
            try {
                val created = b.openDmWith(peer)
                nav.openConvo(created.id)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                toaster.show(e.message ?: "Erreur")
            }
        }
    } else {
        // Real rows, and virtual rows without a peer, navigate straight to the row's own id.
        nav.openConvo(c.id)
    }
}

/** Ouvre une entrée de la liste (conversation ou contact). */
internal fun openItem(
    scope: CoroutineScope,
    arm: SearchArm,
    query: MutableState<String>,
    remote: MutableState<RemoteSearch?>,
    nav: Nav,
    b: UiBackend,
    toaster: Toaster,
    it: Item,
) {
    // The search is cleared before any asynchronous open, so the list is back to the chats
    // whatever happens next.
    query.value = ""
    remote.value = null
    arm.onInput()
    // Entries with a conversation delegate to openEntry and stop here; contact-only entries get a
    // direct conversation by user id, and an entry with neither only clears the search.
    it.conv?.let { openEntry(nav, scope, b, toaster, it); return }
    it.userId?.let { uid ->
        scope.launch {
            try {
                val c = b.openDmWith(uid)
                nav.openConvo(c.id)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                toaster.show(e.message ?: "Erreur")
            }
        }
    }
}
