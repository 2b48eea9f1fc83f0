package com.syrodex.app.core

import com.syrodex.app.contract.CryptoFacade
import com.syrodex.app.profile.ProfileSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatEngine(internal val store: AppStore,
                 internal val crypto: CryptoFacade,
                 internal val now: () -> Long,
                 internal val scope: CoroutineScope,
                 private val profile: ProfileSync) {

    // -- modèle de groupe ----------------------------------------------------
    //   provenance des changements de membres : [myAdds] (ce que j'ai ajouté) ;
    //   les autres arrivants non attestés sont jugés après un délai.
    internal val myAdds = HashMap<String, Set<String>>()  // "gid" → ids ajoutés par moi
    private val arrivals = HashMap<String, Job>()         // "gid|uid" → jugement différé
    private val keyReq = HashMap<String, KeyReq>()        // demandes de clé espacées
    internal val keyReqTimers = HashMap<String, Job>()
    // re-vérification des membres restés non vérifiés
    private val catchUpAsked = HashMap<String, Long>()    // "gid|uid" → ts questionné
    internal val catchUpTimers = HashMap<String, Job>()
    // dernier horodatage d'une salve catch-up par groupe
    private val catchUpAt = HashMap<String, Long>()       // gid → ts dernière salve
    // groupes quittés par moi
    private val leftGroups = HashSet<String>()

    private fun noteMemberChanges(g: JSONObject, cid: String, diff: Logic.Diff, removedByMe: List<String>) {
        val gid = g.optString("id")
        // retraits : ligne système + retrait des attestations
        if (diff.removed.isNotEmpty()) store.noteRemoved(gid, diff.removed)
        // Any pending arrival judgment for the member ends before its attestation is dropped.
        for (u in diff.removed) {
            flushArrival(gid, u)
            store.unattest(gid, listOf(u))
            opTake(myAdds, gid, u)
            catchUpAsked.remove("$gid|$u")
            addSystemLine(cid, if (u in removedByMe) "Vous avez retiré ${store.nameOf(u)}"
                               else "${store.nameOf(u)} ne fait plus partie du ${groupWord(g)}")
        }
        // Pruned once after all removals, not once per member.
        if (diff.removed.isNotEmpty()) profile.prune()
        // arrivées inconnues : échéance de 8 s pour juger la provenance
        for (u in diff.added) {
            // My own adds and members who are already attested get no timer. At most one timer
            // exists per gid|uid.
            if (opHas(myAdds, gid, u) || store.isAttested(gid, u)) continue
            val k = "$gid|$u"
            if (k in arrivals) continue
            arrivals[k] = scope.launch { delay(8_000); flushArrival(gid, u) }
        }
    }

    /**
     * Échéance d'un arrivant en attente : s'il n'est toujours pas attesté,
     * une ligne système le signale comme non vérifié.
     */
    private fun flushArrival(gid: String, u: String) {
        // A null result means it was already flushed or cancelled, so a second call does nothing.
        // Cancel stops the timer when the flush comes early, as on removal.
        val job = arrivals.remove("$gid|$u") ?: return
        job.cancel()
        if (store.isAttested(gid, u)) return
        val c = store.convoJson("g:$gid") ?: return
        if (c.bool("left")) return
        val cid = c.optString("id")
        addSystemLine(cid, "${store.nameOf(u)} apparaît dans la liste des membres " +
            "sans avoir été annoncé par un administrateur " +
            "— non vérifié, la clé ne lui est pas envoyée")
    }
    private fun cancelArrival(gid: String, u: String) { arrivals.remove("$gid|$u")?.cancel() }

    /**
     * Après un changement de membres : obtient la clé si elle manque, sinon
     * la renouvelle après un retrait (owner, ou admin auteur du retrait).
     */
    private fun maintainGroupKey(g: JSONObject, diff: Logic.Diff, removedByMe: List<String>) {
        val gid = g.optString("id")
        // Without a current key there is nothing to renew, so it fetches one instead.
        if (store.currentGroupKey(gid) == null) { ensureGroupKey(g); return }
        val myRole = Logic.roleOf(g, me)
        if (myRole != "owner" && myRole != "admin") return
        if (diff.removed.isEmpty()) return
        // An owner renews after any removal. An admin renews only when the removal was its own.
        if (myRole != "owner" && removedByMe.isEmpty()) return   // admin : seulement pour ses propres retraits
        rekey(g)
    }

    /**
     * Sans clé courante : demande la clé s'il existe des destinataires pour
     * la demande, sinon en génère une si je gère le groupe.
     */
    private fun ensureGroupKey(g: JSONObject) {
        val gid = g.optString("id")
        if (store.currentGroupKey(gid) != null) return
        // Asking for the existing key comes before generating one.
        if (Logic.keyRequestTargets(g, me, 1).isNotEmpty()) {
            scheduleKeyRequest(gid, 5_000)
            return
        }
        if (Logic.isManager(g, me)) rekey(g)
    }

    /** Programme une demande de clé différée, une seule à la fois par groupe. */
    private fun scheduleKeyRequest(gid: String, minDelayMs: Long) {
        if (gid in keyReqTimers) return
        keyReqTimers[gid] = scope.launch {
            delay(minDelayMs)
            // Removed before the request so that requestGroupKey can schedule the next one,
            // because scheduleKeyRequest returns early while the gid is still present.
            keyReqTimers.remove(gid)
            requestGroupKey(gid)
        }
    }

    /** Demande la clé du groupe aux destinataires choisis, au plus une salve toutes les 2 min. */
    internal fun requestGroupKey(gid: String) {
        val g = store.groupJson(gid) ?: return
        if (gid in leftGroups) return
        // Having a key is not enough to stop here. The request still goes out while pending
        // messages remain for this group.
        if (store.currentGroupKey(gid) != null && store.pendingGmCount(gid) == 0) return   // plus rien à secourir
        val t = now()
        val kr = keyReq[gid] ?: KeyReq(0, 0)
        // Waits until 500 ms past the end of the 2-minute window. For example, with the last salvo
        // at 1 000 and t = 61 000, the delay is 1 000 + 120 000 − 61 000 + 500 = 60 500 ms.
        if (t - kr.at < 120_000) { scheduleKeyRequest(gid, kr.at + 120_000 - t + 500); return }
        val targets = Logic.keyRequestTargets(g, me, kr.n)
        if (targets.isEmpty()) return
        keyReq[gid] = KeyReq(t, kr.n + 1)
        for (uid in targets) scope.launch {
            try {
                sendPayloadDm(uid, JSONObject().put("t", "gkey.req").put("group", gid).put("ts", nextTs()), null, 3600)
            } catch (e: Exception) { rethrowIfStopped() }
        }
        // Follow-ups stop once five salvos have been sent. kr.n is the attempt index handed to
        // keyRequestTargets.
        if (kr.n + 1 < 5) scheduleKeyRequest(gid, 121_000)
    }

    /**
     * Membres non vérifiés à re-vérifier : hors moi, hors attestés, hors
     * arrivées en attente (si [skipPending]) et hors membres questionnés
     * depuis moins de 6 h.
     */
    private fun catchUpCandidates(g: JSONObject, t: Long, skipPending: Boolean): List<String> {
        val gid = g.optString("id")
        return (g.optJSONArray("members")?.objects() ?: emptyList())
            .mapNotNull { it.str("id") }
            .filter { it != me &&
                !store.isAttested(gid, it) &&
                !(skipPending && "$gid|$it" in arrivals) &&
                (catchUpAsked["$gid|$it"]?.let { a -> t - a >= 21_600_000L } ?: true) }
    }

    /** Jusqu'à 3 owners attestés (à défaut, admins attestés) à interroger. */
    private fun catchUpTargets(g: JSONObject): List<String> {
        val gid = g.optString("id")
        val attested = store.attestedOf(gid)
        val mem = g.optJSONArray("members")?.objects() ?: emptyList()
        fun pick(role: String): List<String> = mem.filter { it.str("role") == role }
            .mapNotNull { it.str("id") }
            .filter { it != me && it in attested }
        val owners = pick("owner")
        val targets = if (owners.isNotEmpty()) owners else pick("admin")
        // At most three targets, taken in member-list order.
        return targets.take(3)
    }

    /**
     * Le groupe si la re-vérification s'y applique : groupe non quitté, où je
     * suis simple membre et détiens la clé courante ; sinon null.
     */
    private fun catchUpApplies(gid: String): JSONObject? {
        val g = store.groupJson(gid) ?: return null
        if (g.str("kind") != "group") return null
        if (gid in leftGroups || Logic.roleOf(g, me) != "member") return null
        if (store.currentGroupKey(gid) == null) return null
        return g
    }

    /** Programme une re-vérification différée si des candidats restent. */
    private fun scheduleCatchUp(gid: String, minDelayMs: Long = 8_000) {
        if (gid in catchUpTimers) return
        val g = catchUpApplies(gid) ?: return
        // Pending arrivals count here, so a timer keeps running for them. catchUp skips them and
        // leaves them to flushArrival.
        if (catchUpCandidates(g, now(), false).isEmpty()) return
        catchUpTimers[gid] = scope.launch {
            delay(minDelayMs)
            // Removed first so that catchUp can reschedule through scheduleCatchUp.
            catchUpTimers.remove(gid)
            catchUp(gid)
        }
    }

    /**
     * Re-vérification : note les candidats comme questionnés et envoie une
     * demande de clé aux cibles, au plus une salve toutes les 2 min (demandes
     * de clé comprises), puis reprogramme si besoin.
     */
    internal fun catchUp(gid: String) {
        val g = catchUpApplies(gid) ?: return
        val t = now()
        val cand = catchUpCandidates(g, t, true)
        if (cand.isNotEmpty()) {
            // Catch-up and key requests share one 2-minute window per group, so neither can send
            // right after the other.
            val last = maxOf(keyReq[gid]?.at ?: 0L, catchUpAt[gid] ?: 0L)
            if (t - last < 120_000) { scheduleCatchUp(gid, last + 120_000 - t + 500); return }
            val targets = catchUpTargets(g)
            // Without attested owners or admins, it stops and does not reschedule.
            if (targets.isEmpty()) return
            // Clearing forgets the 6-hour throttle and the "now verified" lines still expected in
            // every group, not just this one.
            if (catchUpAsked.size >= 2000) catchUpAsked.clear()   // borne la mémoire
            // Candidates are marked before sending, so a failed send still counts as asked.
            for (u in cand) catchUpAsked["$gid|$u"] = t
            catchUpAt[gid] = t
            for (uid in targets) scope.launch {
                try {
                    sendPayloadDm(uid, JSONObject().put("t", "gkey.req").put("group", gid).put("ts", nextTs()), null, 3600)
                } catch (e: Exception) { rethrowIfStopped() }
            }
        }
        scheduleCatchUp(gid)
    }

    // Ligne « est maintenant vérifié » seulement si ce membre avait été questionné.
    private fun caughtUp(gid: String, u: String, from: String) {
        // The removal makes the line appear at most once, and only for a member who was asked.
        if (catchUpAsked.remove("$gid|$u") == null) return
        val c = store.convoJson("g:$gid") ?: return
        if (c.bool("left")) return
        val cid = c.optString("id")
        addSystemLine(cid, "${store.nameOf(u)} est maintenant vérifié " +
            "(confirmé par ${store.nameOf(from)})")
    }

    /** Avance l'horodatage de la clé courante, sans jamais le faire reculer. */
    private fun noteCurrentKeyTs(gid: String, ts: Double) {
        val cur = store.ctlLast("g:$gid", "*", "gkey")
        // An equal timestamp is not written again.
        if (cur == null || ts > cur) store.setCtlLast("g:$gid", "*", "gkey", ts)
    }

    /** Nouvelle clé de groupe, enregistrée puis envoyée aux destinataires attestés. */
    private fun rekey(g: JSONObject): Pair<String, String> {
        val gid = g.optString("id")
        val (k, kid) = crypto.newGroupKey().also {
            // The key is stored before it is sent.
            store.setGroupKey(gid, it.first, it.second, true)
            noteCurrentKeyTs(gid, nextTs().toDouble())
        }
        for (uid in Logic.keyRecipients(g, store.attestedOf(gid), me)) sendGroupKey(gid, uid, k)
        return k to kid
    }
}
