package com.syrodex.app.core

import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.PinResult
import com.syrodex.app.contract.Profile
import com.syrodex.app.contract.Timer
import com.syrodex.app.profile.ProfileSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ChatEngine {
    /** Conversation affichée ; remise à null quand elle est oubliée. */
    var current: String? = null

    lateinit var store: AppStore
    lateinit var net: SyrodexNet
    private lateinit var profile: ProfileSync

    lateinit var ctx: ExecutorCoroutineDispatcher
    lateinit var scope: CoroutineScope

    // ─── Lifecycle ──────────────────────────────────────────────────────────

    /** Oublie localement une conversation : annule ses envois en cours puis
     *  efface son état. */
    private suspend fun forgetConvo(cid: String) {
        // Pending sends and their retries are stopped before the state they belong to is erased.
        for (mid in store.outgoingIds(cid)) {
            net.cancelSend(mid); clearRetry(mid)
        }
        store.clearMissed(cid)
        if (current == cid) current = null
        store.deleteConvo(cid)
        // The peer id is whatever follows the "dm:" prefix.
        if (cid.startsWith("dm:")) profile.onDmForgotten(cid.removePrefix("dm:"))
    }

    /**
     * Suppression d'une conversation.
     *
     * DM : nettoyage local toujours. [both] émet en plus :
     *   - un `revoke` par lot des messages possédés ;
     *   - un `del.conv` au pair.
     *
     * Groupe : quitte le groupe.
     */
    suspend fun deleteConversation(convId: String, both: Boolean) {
        withContext(ctx) {
            val c = store.convoJson(convId) ?: return@withContext
            // Any kind other than "dm" takes the group path, and its local state is not forgotten
            // here.
            if (str(c, "kind") != "dm") {
                leaveGroupLocked(c.optString("groupId"))
                return@withContext
            }
            val peer = c.optString("peer")
            // Owned ids and the peer are read before forgetConvo deletes the conversation's local
            // state.
            val owned = store.outgoingIds(convId, true)
            forgetConvo(convId)
            if (both) {
                // Révocation par lots de 100 identifiants.
                for (chunk in owned.chunked(100)) {
                    // 250 owned ids give three revoke ops (100, 100, 50). With no owned ids, only
                    // del.conv is queued.
                    queueOp(JSONObject().put(
                        "revoke", JSONArray(chunk)))
                }
                queueOp(JSONObject()
                    .put("to", JSONObject().put("user", peer))
                    .put("payload", JSONObject().put("t", "del.conv").put("ts", nextTs())))
            }
        }
    }

    // ─── Disappearing messages ──────────────────────────────────────────────

    /** Le rôle local permet-il de définir le timer ? (Conversation non quittée
     *  et droits vérifiés par [Logic.canSetTimer].) */
    fun canSetTimer(convId: String): Boolean {
        val c = store.convoJson(convId) ?: return false
        val g = if (str(c, "kind") == "dm") null else store.groupJson(c.optString("groupId"))
        return !bool(c, "left") && Logic.canSetTimer(str(c, "kind"), g, me)
    }

    /** Définir le timer : contrôle des droits, enregistrement dans le store,
     *  ligne système, puis payload `timer` mis en file (même enveloppe `to`
     *  que la conversation). */
    suspend fun setTimer(convId: String, timer: Timer) {
        withContext(ctx) {
            val c = store.convoJson(convId) ?: return@withContext
            // The ChatError escapes withContext to the caller. Nothing has been stored yet at that
            // point.
            if (!canSetTimer(convId)) throw ChatError("forbidden",
                "Seuls le propriétaire et les administrateurs peuvent modifier ce réglage")
            // A timer that does not normalize is dropped without an error.
            val t = Logic.normalizeTimer(timer) ?: return@withContext
            // If the store reports no change, there is no system line and nothing is sent.
            if (!store.setTimer(convId, t)) return@withContext
            addSystemLine(convId, Logic.timerSystemText(t))
            val ts = nextTs()
            // Mémorise l'horodatage du réglage local.
            noteTimerTs(convId, ts.toDouble())
            queueOp(JSONObject()
                .put("to", toOf(c))
                .put("payload", JSONObject()
                    .put("t", "timer")
                    .put("mode", t.mode)
                    .put("seconds", t.seconds)
                    .put("ts", ts)))
        }
    }

    // ─── Discovery ──────────────────────────────────────────────────────────

    /** Résout un @handle ; erreur explicite si introuvable ou serveur injoignable.
     */
    suspend fun lookupHandle(h: String): JSONObject {
        val out = try {
            lookupUser(JSONObject().put("handle", h))
        } catch (e: NetError) {
            // Transitoire ≠ inexistant : offline/timeout ont leur propre message.
            throw if (e.code == "not_found") ChatError("not_found", "@$h introuvable")
                  else ChatError(e.code,
                      if (e.code != "offline" && e.code != "timeout") errorText(e)
                      else "Serveur injoignable — réessayez dans un instant")
        }
        // A null response is treated like not_found.
        return out ?: throw ChatError("not_found", "@$h introuvable")
    }

    /** Vérifie le profil trouvé pour @h : renvoie son id et s'il s'agit de
     *  soi-même. Un profil dont la clé ne se vérifie pas est refusé. */
    suspend fun pinFound(u: JSONObject?, h: String): Pair<String, Boolean> {
        val id = u?.opt("id") as? String
            ?: throw ChatError("bad_profile", "@$h : profil incomplet")
        // Your own profile skips key verification.
        if (id == me) return id to true
        val r = pinVerified(u, null, true)
        if (r is PinResult.Rejected) {
            throw ChatError("refused", "@$h : clé non vérifiable, profil refusé")
        }
        return id to false
    }

    /** Profil public d'un handle, ou null s'il est invalide, introuvable ou
     *  incohérent avec la réponse. */
    suspend fun lookup(handle: String): Profile? {
        val h = AppStore.normalizeHandle(handle)
        // A malformed handle returns null without a network call.
        if (!AppStore.HANDLE_RE.matches(h)) return null
        val o = try {
            lookupUser(JSONObject().put("handle", h))
        } catch (e: NetError) {
            // Only not_found maps to null. Offline, timeout and other NetErrors reach the caller
            // unwrapped.
            if (e.code != "not_found") throw e
            return null
        } ?: return null
        val p = profileFrom(o) ?: return null
        // A response whose handle normalizes differently from the one asked for is rejected.
        return if (Logic.USER_ID_RE.matches(p.id) && AppStore.normalizeHandle(p.handle) == h) p else null
    }

    /** Ouvre (ou retrouve) la conversation directe avec un @handle. */
    suspend fun openDm(handle: String): Result<Conversation> = withContext(ctx) {
        runCatching {
            val h = AppStore.normalizeHandle(handle)
            // The self flag is ignored, so your own handle opens a DM with yourself.
            val (peer, _) = pinFound(lookupHandle(h), h)
            store.openDm(peer)
        }
    }
}
