package com.syrodex.app.core

import com.syrodex.app.contract.CryptoFacade
import com.syrodex.app.contract.Timer
import com.syrodex.app.crypto.CryptoException
import java.util.LinkedHashMap
import org.json.JSONObject

class ChatEngine(
    private val store: AppStore,
    private val crypto: CryptoFacade,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    internal suspend fun processEnvelope(env: JSONObject): String {
        // Only numeric version 1 is accepted, so 1 and 1.0 both pass. Returning "done" drops the
        // envelope for good; only "retry" asks for it again.
        if ((env.opt("v") as? Number)?.toDouble() != 1.0) return "done"
        val from = str(env, "from") ?: return "done"
        val id = str(env, "id") ?: return "done"
        val me = store.session() ?: return "done"
        if (!Logic.USER_ID_RE.matches(from)) return "done"
        if (id.length > 64) return "done"
        if (from == getMe()) return "done"
        val kind = str(env, "kind")
        val isDm = kind == "dm"
        if (!isDm && kind != "gm") return "done"
        if (isDm) {
            if (env.opt("to") != getMe()) return "done"
        } else {
            if (str(env, "group") == null || str(env, "kid") == null) return "done"
        }
        val dedupeKey = if (isDm) "dm:$from" else "g:${str(env, "group")}"
        if (store.hasSeen(dedupeKey, id)) {
            // A duplicate id is re-acknowledged only when the message was actually stored.
            if (store.hasMessage(id)) queueAck(from, id)
            return "done"
        }
        val group: JSONObject? = if (!isDm) {
            val g = store.groupJson(str(env, "group")!!)
            if (g == null || !Logic.acceptsGroupSender(g, from)) return "done"
            g
        } else {
            null
        }
        val wasContact = store.isContact(from)

        // Authenticity
        val senderJson: JSONObject? = try { senderContact(from) } catch (e: Exception) {
            rethrowIfStopped()
            // A transient lookup failure returns "retry" so the envelope can be tried later; any
            // other lookup failure drops it.
            return if (isLookupTransient(e)) "retry" else "done"
        }
        val sc = senderJson ?: return "done"
        if (isDm) {
            var payload: JSONObject
            val dhPub = sc.optString("dhPub")
            val idPub = sc.optString("identityPub")
            try {
                payload = crypto.openDm(env, getMe(), me.dhPriv, dhPub, idPub)
            } catch (e: CryptoException) {
                // A bad signature from a contact with a pending key change adds a system line and
                // a warning. It does not trigger a refetch.
                if (e.code == "bad_signature" && sc.optJSONObject("keyChange") != null) {
                    val cid = store.ensureConvo("dm", from, null).optString("id")
                    addSystemLine(cid, "Message non vérifié : la clé de sécurité de ce contact a changé.")
                    warnKeyChange(from)
                    return "done"
                }
                // Only decrypt_failed gets one second try, after refreshing the contact's keys.
                // Every other crypto error is final.
                if (e.code != "decrypt_failed") return "done"
                val ok = try { refreshContact(from) } catch (err: Exception) {
                    rethrowIfStopped()
                    return if (isLookupTransient(err)) "retry" else "done"
                }
                if (!ok) return "done"
                val c2 = store.contactJson(from) ?: return "done"
                payload = try {
                    crypto.openDm(
                        env, getMe(), me.dhPriv,
                        c2.optString("dhPub"), c2.optString("identityPub"),
                    )
                } catch (t: Exception) {
                    return "done"
                }
            } catch (t: Exception) {
                return "done"
            }
            // accepted: mark seen and hand the payload on
            store.markSeen(dedupeKey, id)
            val ctx = Logic.Ctx("dm", peer = from)
            handlePayload(env, payload, ctx, wasContact)
            return "done"
        }

        val groupId = str(env, "group")!!
        val kid = str(env, "kid")!!
        val key = store.groupKey(groupId, kid)
        // Without the group key, the envelope is parked and a key request is scheduled for 2000 ms
        // later. The id stays unseen.
        if (key == null) {
            store.addPendingGm(env)
            scheduleKeyRequest(groupId, 2_000)
            return "done"
        }
        val g: JSONObject
        try {
            g = crypto.openGm(env, key, sc.optString("identityPub"))
        } catch (e: CryptoException) {
            if (e.code == "bad_signature" && sc.optJSONObject("keyChange") != null) {
                warnKeyChange(from)
            }
            return "done"
        } catch (t: Exception) {
            return "done"
        }
        store.markSeen(dedupeKey, id)
        val ctx = Logic.Ctx(group!!.optString("kind"), group = groupId)
        handlePayload(env, g, ctx, wasContact)
        return "done"
    }

    private fun ctxKey(ctx: Logic.Ctx): String =
        if (ctx.kind == "dm") "dm:${ctx.peer}" else "g:${ctx.group}"

    // del-tombstones
    private val tombs = LinkedHashMap<String, Tomb>()

    private fun isTombstoned(env: JSONObject, ctx: Logic.Ctx): Boolean {
        val id = env.optString("id")
        val tomb = tombs[id] ?: return false
        val key = ctxKey(ctx)
        if (tomb.key != key) return false
        val from = env.optString("from")
        // A tombstone applies only in its own conversation, and only when the deleter is the
        // sender or, in a group, a manager. A match consumes it.
        val ok = tomb.by == from ||
            (ctx.kind != "dm" && Logic.isManager(store.groupJson(ctx.group!!), tomb.by))
        if (ok) tombs.remove(id)
        return ok
    }

    // Returns an action that records the control timestamp if it is fresh for this
    // (conversation, sender, type); null otherwise.
    private fun freshControl(ckey: String, from: String, type: String, ts: Any?): (() -> Unit)? {
        val verdict = Logic.ctlTsState(ts, store.ctlLast(ckey, from, type), now())
        if (verdict != "fresh") return null
        val n = Logic.numberOrNull(ts)!!
        // The timestamp is recorded only when the caller runs this action, so later checks can
        // still reject without using it up.
        return { store.setCtlLast(ckey, from, type, n) }
    }

    private fun noteTimerTs(cid: String, ts: Double) {
        val wm = store.ctlLast(cid, "*", "timer")
        // The "*" watermark holds the highest timer timestamp across all senders and never
        // decreases.
        if (wm == null || ts > wm) store.setCtlLast(cid, "*", "timer", ts)
    }

    private fun applyTimer(cid: String, from: String, t: Timer, ts: Any?, fromKey: Boolean = false): Boolean {
        val commit = freshControl(cid, from, "timer", ts) ?: return false
        val n = Logic.numberOrNull(ts)!!
        // With fromKey, a timer not newer than the conversation's timer watermark is ignored.
        if (fromKey) {
            val wm = store.ctlLast(cid, "*", "timer")
            if (wm != null && n <= wm) return false
        }
        commit()
        noteTimerTs(cid, n)
        if (store.setTimer(cid, t)) {
            addSystemLine(cid, Logic.timerSystemText(t))
        }
        return true
    }

    private fun idsOf(p: JSONObject): List<Any?>? {
        val arr = p.optJSONArray("ids") ?: return null
        val out = ArrayList<Any?>()
        // At most 500 ids are read; extra entries are ignored and elements are not type-checked.
        val n = minOf(arr.length(), 500)
        for (i in 0 until n) out.add(arr.opt(i))
        return out
    }

}
