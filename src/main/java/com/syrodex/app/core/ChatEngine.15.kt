package com.syrodex.app.core

import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Group
import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import org.json.JSONArray
import org.json.JSONObject

// The group and member operations of ChatEngine (opening a conversation, creating
// groups, adding and approving members), plus the helpers they call. Members used
// here but declared elsewhere in the class:
//   fun getMe(): String
//   suspend fun applyGroupInfo(g: JSONObject)
//   private fun rekey(g: JSONObject): Pair<String, String>
//   private fun sendGroupKey(groupId: String, userId: String, kid: String): JSONObject
//   fun admitMember(groupId: String, userId: String, how: String): Boolean
//   suspend fun lookupHandle(h: String): JSONObject
//   suspend fun pinFound(u: JSONObject, h: String): Pair<String, Boolean>
//   companion object Companion
class ChatEngine(
    private val store: AppStore,
    private val net: SyrodexNet,
    /** Dispatcher the engine work runs on. */
    private val ctx: ExecutorCoroutineDispatcher,
    private val scope: CoroutineScope
) {
    /** Serializes changes to the group chain. */
    private val chain = Mutex()

    /**
     * Open (or create) the DM from a /find card — the profile IS the
     * handle.
     */
    suspend fun openFound(profile: Profile): Result<Conversation> = withContext(ctx) {
        runCatching {
        val me = getMe()
        val uid = profile.id
        // A DM with yourself is rejected.
        if (uid == me) throw ChatError("bad", "Opération invalide")
        // Already a contact? Open it (no profile change).
        val existing = store.contactJson(uid)
        // An existing contact keeps its stored entry; only a new one is added as "open".
        if (existing == null) {
            // Not a contact yet: pin the found handle as an open contact.
            store.addContact(uid, profile.handle, "open")
        }
        val id = store.ensureConvo("dm", uid, null).optString("id")
        store.conversation(id) ?: throw ChatError("bad", "Opération invalide")
        }
    }

    /**
     * Opens the DM with a known contact. Returns the conversation, or null
     * when [userId] is not a contact.
     */
    suspend fun ensureDm(userId: String): Conversation? = withContext(ctx) {
        // Returns null without creating a conversation when userId is not a contact.
        store.contactJson(userId) ?: return@withContext null // pas de DM sans adresse — l'ami confirme
        val id = store.ensureConvo("dm", userId, null).optString("id")
        store.conversation(id)
    }

    /**
     * Run a step detached from the caller: on its own coroutine in [scope],
     * so cancelling the caller doesn't cancel the step.
     */
    internal suspend fun <T> detached(block: suspend () -> T): T {
        // Fails fast if the caller is already cancelled, so no detached step starts for it. Once
        // launched, the step runs in scope: cancelling the caller only stops the wait, and a
        // failure inside block is rethrown here by await.
        coroutineContext.ensureActive()
        return scope.async {
            block()
        }.await()
    }

    /** Create a group. Returns the group. */
    suspend fun createGroup(kind: String, name: String?, handles: List<String>): Result<Group> =
        withContext(ctx) {
        runCatching {
        // Repeated handles resolve to one id, and the input order is kept for the request.
        val ids = LinkedHashSet<String>()
        for (raw in handles) {
            val h = AppStore.normalizeHandle(raw)
            // Malformed handles are skipped silently rather than failing the whole group.
            if (!AppStore.HANDLE_RE.matches(h)) continue
            try {
                val f = lookupHandle(h)
                val (memberId, already) = pinFound(f, h)
                if (!already) ids.add(memberId)
            } catch (e: ChatError) {
                // Handles that can't be resolved are left out.
            }
        }
        // No group request is sent when every handle was malformed, unresolved or already reported
        // by pinFound.
        if (ids.isEmpty()) throw ChatError("invalid", "Aucun pseudo valide")
        // Create the group on the server with the resolved member ids.
        return@runCatching createGroupWith(kind, name, ids.toList())
        }
    }
    private suspend fun createGroupWith(
        kind: String, name: String?, ids: List<String>
    ): Group {
        val j = try {
            net.request(
                "group.create",
                JSONObject().put("kind", kind).put("name", name).put("members", JSONArray(ids)),
                listOf("group.info"),
                timeoutMs = 20_000L
            ) as JSONObject
        } catch (e: NetError) {
            // The network error code is kept so callers can tell failures apart.
            throw ChatError(e.code, errorText(e))
        }
        val g = j.optJSONObject("group")
        val gid = if (g != null) str(g, "id") else null
        if (g == null || gid == null) throw ChatError("invalid", "Création impossible")
        // Holding chain keeps applying the group info, attesting and handing out keys as one step
        // with respect to other chain changes, such as approveMember.
        chain.withLock {
            applyGroupInfo(g)
            val local = store.groupJson(gid)
            if (local != null) {
                // Only requested ids that the applied group lists as members are attested and
                // given a key.
                val members = ids.filter { uid -> Logic.isMember(local, uid) }
                store.attest(gid, members)
                // Hand the current group key to every attested member; rekey
                // only if there is no key yet.
                val currentKey = store.currentGroupKey(gid)
                // With no current key, rekey creates one; otherwise the existing key id is sent to
                // each attested member.
                if (currentKey == null) rekey(local)
                else for (uid in members) sendGroupKey(gid, uid, currentKey.first)
            }
        }
        return store.group(gid) ?: throw ChatError("invalid", "Création impossible")
    }

    /** Add a member by @handle (admin only): resolve and pin the found
     *  profile, then run the group steps detached from this caller. Manager
     *  is checked before the lookup. */
    suspend fun addMember(groupId: String, handle: String) {
        withContext(ctx) {
        val g = store.groupJson(groupId)
            ?: throw ChatError("not_found", "Groupe introuvable")
        // The admin check runs before lookupHandle, so non-admins trigger no lookup.
        if (!Logic.isManager(g, getMe())) throw ChatError("forbidden", "Action réservée aux administrateurs")
        val h = AppStore.normalizeHandle(handle)
        if (!AppStore.HANDLE_RE.matches(h)) throw ChatError("invalid_handle", "@pseudo invalide")
        val f = lookupHandle(h)
        val (memberId, already) = pinFound(f, h)
        if (already || Logic.isMember(g, memberId)) throw ChatError("already", "Déjà membre")
        // addMemberSteps keeps running even if this caller is cancelled mid-way.
        detached { addMemberSteps(groupId, memberId) }
        }
    }

    /** Approve a pending join request (admin only). Returns whether the
     *  member was admitted. */
    suspend fun approveMember(groupId: String, userId: String): Boolean = withContext(ctx) {

        // Serialized with the other group-chain changes.
        return@withContext chain.withLock {
            val g = store.groupJson(groupId)
                ?: return@withLock false
            // Only an existing contact can be approved.
            if (store.contactJson(userId) == null) return@withLock false
            // Admin only.
            if (!Logic.isManager(g, getMe())) return@withLock false
            // Already attested: nothing to approve.
            if (store.isAttested(groupId, userId)) return@withLock false
            admitMember(groupId, userId, "approved")
        }
    }

}
