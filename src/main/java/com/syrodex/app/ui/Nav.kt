/*
 * Keeps navigation in Compose-observable state: a selected tab plus a stack of routes that open
 * pushes and back, close, showTab and openConvo shrink. Each of those removals then prunes drafts,
 * so draft text is kept only for conversations still on the stack.
 */
package com.syrodex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Nav {
    var tab by mutableStateOf(Tab.CHAT)

    private val routes = mutableStateListOf<Route>()
    val stack: List<Route> get() = routes
    val top: Route? get() = routes.lastOrNull()

    fun open(r: Route) { routes.add(r) }
    fun back() {
        if (routes.isNotEmpty()) routes.removeAt(routes.lastIndex)
        pruneDrafts()
    }
    fun close(match: (Route) -> Boolean) {
        routes.removeAll(match)
        pruneDrafts()
    }
    fun showTab(t: Tab) {
        routes.clear(); tab = t
        pruneDrafts()
    }

    fun reset() = showTab(Tab.CHAT)
    fun afterBoot(welcome: Boolean) { if (welcome) reset() }

    fun openConvo(id: String) {
        // Drops any new-conversation screen and older entries for the same id, so that
        // conversation sits once on top, with its previous draft cleared.
        routes.removeAll { it is Route.NewConvo || (it is Route.Convo && it.id == id) }
        drafts.remove(id)
        tab = Tab.CHAT
        routes.add(Route.Convo(id))
        pruneDrafts()
    }

    /* Черновики хранятся только для чатов, открытых в стопке маршрутов;
       остальные удаляются в pruneDrafts. */
    private val drafts = HashMap<String, String>()

    fun draft(convId: String): String = drafts[convId].orEmpty()

    fun setDraft(convId: String, text: String) {
        val open = routes.any { it is Route.Convo && it.id == convId }
        // Empty text, or a conversation not on the stack, removes the draft instead of storing it.
        if (text.isNotEmpty() && open) drafts[convId] = text else drafts.remove(convId)
    }

    private fun pruneDrafts() {
        val open = routes.mapNotNull { (it as? Route.Convo)?.id }.toHashSet()
        drafts.keys.retainAll(open)
    }
}
