package com.syrodex.app.core

import com.syrodex.app.crypto.Codec
import org.json.JSONObject

class ChatEngine {
    // ====== clés de groupe ======

    // Remplace toute clé déjà en file pour ce couple (groupe, membre), sauf si l'envoi est en cours.
    private fun sendGroupKey(groupId: String, userId: String, kid: String): JSONObject? {
        if (!store.isAttested(groupId, userId)) return null
        for (op in store.pendingOps()) {
            val gkey = op.optJSONObject("gkey")
            if (gkey == null || str(gkey, "group") != groupId || str(gkey, "user") != userId
                || opsBusy.contains(op.optString("id"))
            ) continue
            store.removeOp(op.optString("id"))
        }
        return queueOp(
            JSONObject().put(
                "gkey",
                JSONObject().put("group", groupId).put("user", userId).put("kid", kid).put("ts", nextTs())
            )
        )
    }

    internal fun admitMember(groupId: String, userId: String, how: String): Boolean {
        val group = store.groupJson(groupId) ?: return false
        if (!(Logic.isManager(group, me) && Logic.isMember(group, userId) && store.contactJson(userId) != null)) {
            return false
        }
        cancelArrival(groupId, userId)
        store.forgetRemoved(groupId, listOf(userId))
        // The member is attested before the key is sent, since sendGroupKey returns null for
        // anyone not attested.
        store.attest(groupId, listOf(userId))
        val convo = store.convoJson("g:$groupId")
        if (convo != null) {
            val verb = if (how == "added") "Vous avez ajouté" else "Vous avez approuvé"
            addSystemLine(convo.optString("id"), "$verb ${store.nameOf(userId)}")
        }
        store.currentGroupKey(groupId)?.let { sendGroupKey(groupId, userId, it.first) }
        queueOp(
            JSONObject().put("to", JSONObject().put("group", groupId))
                .put("payload", JSONObject().put("t", "member.add").put("userId", userId).put("ts", nextTs()))
        )
        profile.onMemberAdmitted(groupId, userId)
        return true
    }

    private suspend fun acceptGroupKey(from: String, p: JSONObject) {
        val groupId = str(p, "group") ?: return
        val kid = str(p, "kid") ?: return
        val key = str(p, "key") ?: return
        val group = store.groupJson(groupId) ?: return
        if (!KID_RE.matches(kid)) return
        // une clé de groupe fait exactement 32 octets
        try {
            if (Codec.unb64(key).size != 32) return
        } catch (e: Exception) {
            return
        }
        val attested = store.attestedOf(groupId)
        // premier porteur de clé : groupe sans clé courante ni membre attesté
        val bootstrap = store.currentGroupKey(groupId) == null && attested.isEmpty()
        if (!Logic.canVouch(group, attested, from, bootstrap)) return
        val cid = "g:$groupId"
        val tsState = Logic.ctlTsState(p.opt("ts"), store.ctlLast(cid, from, "gkey"), now())
        if (tsState == "invalid") return
        val arr = p.optJSONArray("members")
        // At most 1000 entries are read; non-string entries are skipped.
        val listed = if (arr != null) {
            (0 until minOf(arr.length(), 1000)).mapNotNull { arr.opt(it) as? String }
        } else {
            emptyList()
        }
        val members = listed.filter { it != me }
        // One listed non-member rejects the whole message; our own id is dropped first.
        if (members.any { !Logic.isMember(group, it) }) return
        val ts = Logic.numberOrNull(p.opt("ts"))!!
        // This branch returns before setCtlLast, so a stale key never advances the sender's last
        // timestamp.
        if (tsState == "stale") {
            // clé ancienne : gardée pour déchiffrer, jamais promue courante
            store.setGroupKey(groupId, kid, key, false)
            retryPendingGm(groupId)
            return
        }
        store.setCtlLast(cid, from, "gkey", ts)
        val mayBecomeCurrent = Logic.mayBecomeCurrent(ts, store.ctlLast(cid, "*", "gkey"))
        val previous = store.currentGroupKey(groupId)
        // Counts as a change only if setGroupKey returned true, the key may become current, and
        // its kid differs from the previous current one, so receiving the current key again leaves
        // its timestamp alone.
        val becameCurrent = store.setGroupKey(groupId, kid, key, mayBecomeCurrent) && mayBecomeCurrent &&
            previous?.first != kid
        if (becameCurrent) noteCurrentKeyTs(groupId, ts)
        val admitted = ArrayList<String>()
        // The sender is always admitted; listed members only when ts is after their recorded
        // removal.
        admitted.add(from)
        for (m in members) {
            if (Logic.afterRemoval(ts, store.removedAt(groupId, m))) admitted.add(m)
        }
        store.forgetRemoved(groupId, admitted)
        for (u in store.attest(groupId, admitted)) {
            cancelArrival(groupId, u)
            caughtUp(groupId, u, from)
        }
        val timer = Logic.normalizeTimerJson(p.opt("timer"), null)
        val convo = store.convoJson(cid)
        if (timer != null && convo != null) applyTimer(cid, from, timer, ts, true)
        retryPendingGm(groupId)
        // The key request is cleared only once no held group message remains.
        if (store.pendingGmCount(groupId) == 0) keyReq.remove(groupId)
    }

    private fun onGroupRemoved(id: String) {
        if (leftGroups.contains(id)) return
        val group = store.groupJson(id) ?: return
        store.removeGroup(id)
        forgetGroupRuntime(id)
        store.dropGroupKeys(id)
        store.dropGroupData(id)
        profile.prune()
        toast("Vous ne faites plus partie de « ${group.optString("name")} »")
    }

    // Oublie tout l'état en mémoire lié au groupe (clés "groupe|…" comprises).
    private fun forgetGroupRuntime(id: String) {
        pendingKeys.remove(id)
        myAdds.remove(id)
        myRemovals.remove(id)
        keyReq.remove(id)
        keyReqTimers.remove(id)?.cancel()
        // Arrival timers are keyed "group|user"; the trailing separator keeps ids that merely
        // start with this id from matching.
        for (k in arrivals.keys.filter { it.startsWith("$id|") }) {
            arrivals.remove(k)?.cancel()
        }
        pendingEnv.removeAll { str(it, "group") == id }
        catchUpTimers.remove(id)?.cancel()
        catchUpAt.remove(id)
        catchUpAsked.keys.removeAll { it.startsWith("$id|") }
    }

    private suspend fun retryPendingGm(groupId: String) {
        for (env in store.takePendingGm(groupId)) processEnvelope(env)
    }

    private suspend fun onEnvelope(env: JSONObject) {
        // Any exception other than a stop leaves result at "done", so the envelope is confirmed
        // rather than held.
        var result = "done"
        try {
            result = processEnvelope(env)
        } catch (e: Exception) {
            rethrowIfStopped()
        }
        if (result == "retry") {
            holdEnvelope(env)
            return
        }
        str(env, "id")?.let { confirmGot(it) }
    }
}
