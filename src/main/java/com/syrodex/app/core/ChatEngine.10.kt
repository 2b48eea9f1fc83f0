package com.syrodex.app.core

import com.syrodex.app.contract.CallBridge
import com.syrodex.app.contract.SignalCtx
import com.syrodex.app.profile.ProfileSync
import org.json.JSONObject

// This file is an excerpt of the ChatEngine class. It covers incoming payload routing:
// dispatching each payload type to its handler, plus the signal and delivery-receipt helpers.
// Members used here but declared in the rest of the class:
//   val me: String
//   fun notice(n: ChatNotice)
//   private fun addSystemLine(cid: String, text: String)
//   private fun cancelArrival(groupId: String, userId: String)
//   private fun sendGroupKey(groupId: String, userId: String, kid: String): JSONObject
//   private suspend fun acceptGroupKey(from: String, p: JSONObject)
//   private fun ctxKey(ctx: Logic.Ctx): String
//   private fun isTombstoned(env: JSONObject, ctx: Logic.Ctx): Boolean
//   private fun freshControl(ckey: String, from: String, type: String, ts: Any?): (() -> Unit)?
//   private fun applyTimer(cid: String, from: String, timer: Timer, ts: Any?, local: Boolean = false): Boolean
//   private fun idsOf(p: JSONObject): List<Any?>?
//   private fun queueAck(to: String, id: String)
//   private fun seeCurrent()
//   fun purgeTick()
//   private suspend fun forgetConvo(cid: String)
//   private class Tomb
class ChatEngine internal constructor(
    internal val store: AppStore,
    private val profile: ProfileSync,
    internal val now: () -> Long,
) {
    internal var current: String? = null

    @Volatile
    private var calls: CallBridge? = null

    private val pendingKeys = HashMap<String, MutableList<Pair<String, JSONObject>>>()
    /** Heure de la dernière réponse à un gkey.req, par « groupe|demandeur ». */
    private val keyAnswers = HashMap<String, Long>()
    /** Groupes quittés : une clé reçue pour eux est ignorée. */
    private val leftGroups = HashSet<String>()

    private val tombs = LinkedHashMap<String, Tomb>() // borné globalement à 500

    private suspend fun handlePayload(env: JSONObject, p: JSONObject, ctx: Logic.Ctx, known: Boolean) {
        // A missing or non-text type drops the payload; unknown types fall through the when.
        val type = p.opt("t") as? String ?: return // type absent ou non texte : ignorer
        val from = env.optString("from")
        when (type) {
            "text" -> {
                // A tombstoned message is still acknowledged, though it is never stored.
                if (isTombstoned(env, ctx)) { queueAck(from, env.optString("id")); return }
                val cid: String
                val createdDm: Boolean
                if (ctx.kind == "dm") {
                    // Must be checked before ensureConvo, which creates the thread; afterwards
                    // this would always read as existing.
                    createdDm = store.convoJson(AppStore.convoId("dm", ctx.peer!!)) == null
                    cid = store.ensureConvo("dm", ctx.peer!!, null).optString("id")
                } else {
                    createdDm = false
                    cid = store.ensureConvo(ctx.kind, ctx.group!!, null).optString("id")
                }
                // JSON null becomes empty text; any other value is turned into a string and cut to
                // 20000 characters.
                val text = p.opt("text")?.let { if (it == JSONObject.NULL) "" else it.toString() }
                    .orEmpty().take(20000)
                val nowArrival = now()
                // Timer porté par le message (écrit la 1re fois pour un 1-à-1 créé) + celui du fil.
                val sentTimer = Logic.normalizeTimerJson(p.opt("exp"), null) // timer fixé par l'expéditeur
                val timer = sentTimer ?: store.timerOf(cid)
                // The sender's timer is stored only for a 1-to-1 thread created just now; an
                // existing thread keeps its own timer, while this message still carries the
                // sender's.
                if (createdDm && sentTimer != null) store.setTimer(cid, sentTimer)
                val msg = JSONObject().put("id", env.optString("id")).put("from", from)
                    .put("text", text).put("ts", Logic.boundTs(p.opt("ts"), nowArrival))
                    .put("at", nowArrival).put("dir", "in").put("status", "received")
                if (timer.mode != "off") {
                    msg.put("exp", Logic.timerJson(timer))
                    Logic.expiryOnReceive(timer, nowArrival)?.let { msg.put("expiresAt", it) }
                }
                val inserted = store.addMessage(cid, msg)
                // The ack is queued before the duplicate check, so a resent copy is acknowledged
                // again but notifies only once.
                queueAck(from, env.optString("id"))
                if (!inserted) return // doublon : déjà stocké
                profile.onIncomingText(from, ctx.kind, ctx.group)
                if (current == cid) seeCurrent()
                // Expiration proche : purge anticipée.
                msg.longOrNull("expiresAt")?.let { if (it - nowArrival < 30000L) purgeTick() }
                val senderName = store.nameOf(from)
                val title = store.conversation(cid)?.title ?: ""
                val body = if (ctx.kind == "dm") "Nouveau message de $senderName"
                           else "Nouveau message de $senderName \u00b7 $title"
                notice(ChatNotice.Notify("Messagerie", body, cid))
            }
            "timer" -> {
                val t = Logic.normalizeTimerJson(p, null) ?: return // valeur invalide : ignorer
                // Unlike text, a timer never creates a thread; an unknown conversation is ignored.
                val cid = if (ctx.kind == "dm") AppStore.convoId("dm", ctx.peer!!)
                          else "g:" + ctx.group
                val conv = store.convoJson(cid) ?: return
                val group = if (ctx.kind == "dm") null else store.groupJson(ctx.group!!)
                if (!Logic.canSetTimer(conv.str("kind"), group, from)) return
                applyTimer(conv.optString("id"), from, t, p.opt("ts"))
            }
            "ack" -> {
                idsOf(p)?.forEach { v -> if (v is String) markDelivered(v, from) }
            }
            "read" -> {
                // Les accusés de lecture ne sont acceptés qu'en 1-à-1.
                if (ctx.kind != "dm") return
                // Several read receipts trigger at most one purgeTick, run after the loop.
                var armed = false
                idsOf(p)?.forEach { v ->
                    if (v !is String) return@forEach
                    val hit = store.findMessage(v) ?: return@forEach
                    val conv = store.convoJson(hit.first)
                    val group = conv?.takeIf { it.str("kind") != "dm" }?.str("groupId")
                        ?.let { store.groupJson(it) }
                    // Le pair a lu ce message : on marque et on lance le timer post-lecture (armer).
                    if (Logic.acceptsReadReceipt(hit.second, conv, group, from)) {
                        markDelivered(v, from)
                        if (store.startReadCountdown(v)) armed = true
                    }
                }
                if (armed) purgeTick()
            }
            "del" -> {
                // On ne supprime que les messages dont l'effacement par l'expéditeur est accepté.
                val allowed = idsOf(p)?.mapNotNull { id ->
                    if (id !is String) return@mapNotNull null
                    val hit = store.findMessage(id)
                    if (hit == null) {
                        // Cible inconnue : une pierre tombale garde l'effacement pour son arrivée.
                        if (tombs.size >= 500) tombs.remove(tombs.keys.first())
                        tombs[id] = Tomb(from, ctxKey(ctx))
                        return@mapNotNull null
                    }
                    val conv = store.convoJson(hit.first)
                    val group = conv?.takeIf { it.str("kind") != "dm" }
                        ?.str("groupId")?.let { store.groupJson(it) }
                    if (Logic.acceptsRemoteDelete(hit.second, conv, group, from, ctx)) id else null
                }.orEmpty()
                // The store is called only when at least one deletion was accepted.
                if (allowed.isNotEmpty()) store.removeMessages(allowed)
            }
            "del.conv" -> {
                // Le contact efface notre conversation : on oublie le fil local.
                // Gardé : n'a de sens qu'en 1-à-1.
                if (ctx.kind != "dm") return
                val cid = AppStore.convoId("dm", from)
                // The function returned here is run only after every later check passes, so a
                // rejected control is not recorded.
                val r = freshControl(cid, from, "del.conv", p.opt("ts")) ?: return
                val existing = store.convoJson(cid) ?: return // conversation absente
                val announced = Logic.numberOrNull(p.opt("ts"))!!
                val created = existing.num("createdAt")
                // A deletion announced more than 10 minutes (600000 ms) before local creation is
                // ignored: with createdAt 1000000, ts 399999 is dropped and 400000 is accepted.
                if (created != null && announced < created - 600000.0) return
                r()
                forgetConvo(cid)
            }
            "profile.photo" -> profile.onPayload(from, p, ctx.kind, ctx.group)
            "group.photo" -> profile.onGroupPayload(from, p, ctx.kind, ctx.group)
            "member.add", "member.del" -> {
                val userId = p.opt("userId") as? String ?: return
                // Group-only. Malformed user IDs and changes about myself are ignored.
                if (ctx.kind == "dm" || !Logic.USER_ID_RE.matches(userId) || userId == me) return
                val gid = ctx.group!!
                val group = store.groupJson(gid) ?: return // jamais de squelette : métadonnées localement authentiques uniquement
                // Attestations locales uniquement : l'expéditeur est déjà membre/admin selon mon état, jamais selon son message.
                val attested = store.attestedOf(gid)
                if (!Logic.canVouch(group, attested, from)) return
                // Contrôle non frais : ignoré.
                val r = freshControl("g:$gid", from, type, p.opt("ts")) ?: return
                // Ajout antérieur à un retrait déjà connu : ignoré.
                if (type == "member.add" && !Logic.afterRemoval(p.opt("ts"), store.removedAt(gid, userId))) return
                r()
                val cv = store.convoJson("g:$gid")
                if (type == "member.add") {
                    // Order: cancel the pending arrival, drop the noted removal, then attest. The
                    // system line appears only when attest reports the user as newly added.
                    cancelArrival(gid, userId)
                    // L'ajout efface le retrait noté.
                    store.forgetRemoved(gid, listOf(userId))
                    val announced = store.attest(gid, listOf(userId))
                    if (announced.isNotEmpty() && cv != null) {
                        addSystemLine(cv.optString("id"), "${store.nameOf(from)} a ajouté ${store.nameOf(userId)}")
                    }
                } else {
                    store.noteRemoved(gid, listOf(userId), p.opt("ts"))
                    val left = store.unattest(gid, listOf(userId))
                    // A line is shown only if the user was really unattested and the group
                    // metadata still lists them as a member.
                    if (left.isNotEmpty() && cv != null && Logic.isMember(group, userId)) {
                        addSystemLine(cv.optString("id"), "${store.nameOf(from)} a retiré ${store.nameOf(userId)}")
                    }
                    // Membre retiré : on élague les profils.
                    profile.prune()
                }
            }
            "gkey.req" -> {
                if (ctx.kind != "dm") return
                val gid = p.opt("group") as? String ?: return
                val group = store.groupJson(gid) ?: return // pas de squelette
                val old = store.currentGroupKey(gid) ?: return // pas de clé courante
                // A requester with a noted removal gets no key, whatever the other checks say.
                if (store.removedAt(gid, from) != null) return // retiré : pas de réponse
                // La porte pure ne lit que mes attestations autoritatives.
                val attested = store.attestedOf(gid)
                val nowCheck = now()
                // The last answer time for this group and requester is passed in, or null if it
                // was never answered or was cleared.
                val answersKeyRequest = Logic.answersKeyRequest(
                    group, attested, me, from, keyAnswers["$gid|$from"], nowCheck,
                )
                if (!answersKeyRequest) return
                val resend = freshControl("g:$gid", from, type, p.opt("ts")) ?: return
                resend()
                // Past 2000 entries the whole map is cleared, which resets every pair's last
                // answer time.
                if (keyAnswers.size > 2000) keyAnswers.clear()
                keyAnswers["$gid|$from"] = nowCheck
                sendGroupKey(gid, from, old.first)
                // Membre admis : prévenir la synchro des profils.
                profile.onMemberAdmitted(gid, from, true)
            }
            "gkey" -> {
                if (ctx.kind != "dm") return
                val gid = p.opt("group") as? String ?: return
                if (!(p.opt("kid") is String) || !(p.opt("key") is String)) return
                // Déjà partie : une clé d'un ancien membre ne doit pas y revenir.
                if (gid in leftGroups) return
                if (store.groupJson(gid) == null) {
                    // A key for a group not yet known is parked: at most 20 per group and 50
                    // groups. A new group past 50 is dropped, but a group already parked still
                    // gets its list updated.
                    val list = pendingKeys[gid] ?: mutableListOf()
                    if (list.size < 20) list.add(from to p)
                    if (pendingKeys.size < 50 || gid in pendingKeys) pendingKeys[gid] = list // borne
                    return
                }
                acceptGroupKey(from, p)
            }
            "call.invite" -> {
                // Invites are accepted only in groups, end in both, and the other call signals
                // only in 1-to-1.
                if (ctx.kind == "dm") return
                val gid = ctx.group
                signal(from, p, SignalCtx("gm", gid, known, env.optString("id")))
            }
            "call.end" -> {
                if (ctx.kind == "dm") signal(from, p, SignalCtx("dm", null, known, env.optString("id")))
                else {
                    val gid = ctx.group
                    signal(from, p, SignalCtx("gm", gid, known, env.optString("id")))
                }
            }
            "call.offer", "call.answer", "call.ice", "call.mute", "call.ongoing",
            "call.screen", "call.cam" -> {
                if (ctx.kind == "dm") signal(from, p, SignalCtx("dm", null, known, env.optString("id")))
            }
            // Types inconnus : ignorés.
        }
    }

    private fun signal(from: String, p: JSONObject, sc: SignalCtx) {
        // With no bridge set, signals are dropped; bridge exceptions are swallowed so routing
        // continues.
        try { calls?.onSignal(from, p, sc) } catch (e: Exception) {} // un signal raté ne doit pas interrompre le traitement
    }

    private fun markDelivered(id: String, from: String) {
        val hit = store.findMessage(id) ?: return
        val convId = hit.first; val m = hit.second
        // Only outgoing messages not yet delivered change, so repeated acks are no-ops.
        if (m.str("dir") != "out" || m.str("status") == "delivered") return
        val conv = store.convoJson(convId) ?: return
        // In a 1-to-1 only the peer can confirm; in a group any sender with a role in it.
        if (conv.str("kind") == "dm") { if (conv.str("peer") != from) return }
        else { val gid = conv.optString("groupId"); if (store.roleIn(gid, from) == null) return }
        // Patch partiel : seuls status et error changent.
        store.patchMessage(id, JSONObject().put("status", "delivered").put("error", JSONObject.NULL))
    }

}
