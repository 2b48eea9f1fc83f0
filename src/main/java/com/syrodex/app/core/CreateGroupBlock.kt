/*
 * Validates a group or channel request, resolves each handle to a user id, then hands creation to
 * the engine. Handles are normalised, empty ones are dropped and duplicates are removed before
 * validation. The first invalid handle or an empty name throws a ChatError, which runCatching
 * turns into a failed Result. Otherwise the Result holds what engine.detached returns.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.Group
import kotlinx.coroutines.CoroutineScope

/** Résout les pseudos (pin au passage), puis crée le groupe. */
class CreateGroupBlock(
    private val kind: String,
    private val handles: List<String>,
    private val name: String,
    private val engine: ChatEngine,
) {

    suspend operator fun invoke(scope: CoroutineScope): Result<Group> = runCatching {
        // Any kind other than "channel" becomes "group".
        val kind = if (kind == "channel") "channel" else "group"
        val uniq = handles.map { AppStore.normalizeHandle(it) }
            .filter { it.isNotEmpty() }.distinct()
        uniq.firstOrNull { !AppStore.HANDLE_RE.matches(it) }
            ?.let { throw ChatError("invalid_handle", "@${it} n\u2019est pas un pseudo valide") }
        val gname = name.trim()
        // The name is trimmed first, so a name of only spaces is rejected.
        if (gname.isEmpty()) throw ChatError("invalid", "Donnez un nom")
        // Keeps handle order; ids are deduplicated again because two different handles can resolve
        // to the same id.
        val ids = ArrayList<String>()
        for (h in uniq) {
            val found = engine.pinFound(engine.lookupHandle(h), h)
            // On saute les pseudos signalés par pinFound et les doublons.
            if (!found.second && ids.none { it == found.first }) ids += found.first
        }
        engine.detached {
            engine.createGroupWith(kind, gname, ids)
        }
    }
}
