package com.syrodex.app.core

import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.PinResult
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

public class ChatEngine(
    private val store: AppStore,
    private val net: SyrodexNet,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // All the HashMaps below are unsynchronized, so engine work must stay on this one thread. The
    // daemon flag keeps this thread from holding the process open.
    private val ctx: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "syrodex-chat-engine").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    // SupervisorJob means a failing child coroutine does not cancel the scope or its siblings.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + ctx + CoroutineName("syrodex-chat-engine"))

    /**
     * groupId → clés de groupe reçues (expéditeur, charge utile) en attente
     * de l'info du groupe.
     */
    private val pendingKeys: HashMap<String, MutableList<Pair<String, JSONObject>>> = hashMapOf()

    /**
     * (groupId, userId) que NOUS avons expulsés : discrimine un retrait
     * volontaire d'un retrait par quelqu'un d'autre.
     */
    private val myRemovals: HashMap<String, MutableSet<String>> = hashMapOf()

    /** TTL de refreshContact : pas de re-lookup à chaque message. */
    private val refreshedAt: HashMap<String, Long> = hashMapOf()

    /** Groupes quittés : applyGroupInfo les ignore. */
    private val leftGroups: HashSet<String> = hashSetOf()

    // ── Contact ─────────────────────────────────────────────────────────

    /** Contact retenu par pinVerified, ou null si rejeté. */
    private fun contactOf(r: PinResult): Contact? = when (r) {
        is PinResult.Pinned -> r.contact
        is PinResult.KeyChanged -> r.contact
        is PinResult.Rejected -> null
    }

    /** user.lookup → objet user (ou null si absent) : une seule requête. */
    private suspend fun lookupUser(query: JSONObject): JSONObject? =
        net.request("user.lookup", query).optJSONObject("user")

    /**
     * Rafraîchit la clé TOFU d'un contact (1×/60 s par contact). true =>
     * la clé a changé.
     */
    private suspend fun refreshContact(id: String): Boolean {
        val t = now()
        // An unknown id reads as 0L, so the first call always refreshes. For example, if the last
        // refresh was at 10_000, the next one runs from 70_000.
        if (t - (refreshedAt[id] ?: 0L) < 60_000) return false
        // Plafond en nombre d'entrées : le vidage tient lieu d'éjection d'un
        // cache borné.
        if (refreshedAt.size > 500) refreshedAt.clear()
        // The time is marked before the lookup suspends. A failed or rejected lookup still uses up
        // the 60 s window, and an overlapping call returns false.
        refreshedAt[id] = t
        val known = store.contactJson(id)?.str("dhPub")
        val u = lookupUser(JSONObject().put("userId", id))
        val contact = contactOf(pinVerified(u, expectedId = id)) ?: return false
        return contact.dhPub != known
    }

    /** Alerte : la clé de sécurité d'un contact a changé. */
    private fun warnKeyChange(id: String) {
        toast("Attention : la clé de sécurité de ${store.nameOf(id)} a changé")
        notice(ChatNotice.Alert(
            "Clé de sécurité modifiée",
            "${store.nameOf(id)} : vérifiez l’empreinte avant de continuer."))
    }

    /** Accepte explicitement la nouvelle clé d'un contact qui en avait signalé une. */
    public suspend fun acceptKeyChange(userId: String) = withContext(ctx) {
        // Sans changement signalé, rien à accepter.
        if (store.contact(userId)?.keyChange == null) return@withContext
        store.acceptKeyChange(userId)
        addSystemLine(store.ensureConvo("dm", userId, null).optString("id"), "Nouvelle clé de sécurité acceptée.")
    }

    // ── Groupes ─────────────────────────────────────────────────────────

    private fun opHas(map: HashMap<String, MutableSet<String>>, gid: String, uid: String): Boolean =
        map[gid]?.contains(uid) == true

    private fun opAdd(map: HashMap<String, MutableSet<String>>, gid: String, uid: String) {
        (map.getOrPut(gid) { hashSetOf() }).add(uid)
    }

    // Empty sets are dropped so the map keeps no dead groups. The result is true only if uid was
    // actually marked.
    private fun opTake(map: HashMap<String, MutableSet<String>>, gid: String, uid: String): Boolean {
        val set = map[gid] ?: return false
        if (!set.remove(uid)) return false
        if (set.isEmpty()) map.remove(gid)
        return true
    }

    private fun groupWord(g: JSONObject?) = if (g?.str("kind") == "channel") "canal" else "groupe"

    /**
     * Applique une info serveur de groupe : remplace les membres par la
     * liste reçue et crée la conversation si absente.
     */
    private suspend fun applyGroupInfo(g: JSONObject) {
        val gid = g.str("id") ?: return
        val serverMembers = g.optJSONArray("members") ?: return
        // Groupe quitté : ne pas le regarnir.
        if (gid in leftGroups) return

        // Read before setGroup overwrites it, otherwise the diff would compare the new list with
        // itself.
        val previous = store.groupJson(gid) // base pour le diff des retraits
        val kept = JSONArray()
        val seen = hashSetOf<String>()
        // Plafond de 1000 entrées traitées ; id validé avant tout usage.
        for (m in serverMembers.objects().take(1000)) {
            val mid = m.str("id") ?: continue
            // seen.add is false on repeats, so the first occurrence and its role win.
            if (!Logic.USER_ID_RE.matches(mid) || !seen.add(mid)) continue // doublons, ids invalides
            val role = m.str("role")
            kept.put(JSONObject()
                .put("id", mid)
                .put("role", if (role == "owner" || role == "admin") role else "member"))
            // Our own id is never pinned.
            if (mid != me) pinVerified(m, expectedId = mid) // TOFU
        }
        // pinVerified a pu suspendre : revérifier avant d'écrire.
        if (gid in leftGroups) return
        val kind = if (g.str("kind") == "channel") "channel" else "group"
        // A null or empty name becomes "Groupe", then it is cut to 120 chars.
        val name = (g.str("name") ?: "").ifEmpty { "Groupe" }.take(120)
        // Rôle dérivé de la liste des membres retenus.
        val myRole = Logic.roleOf(JSONObject().put("members", kept), me) ?: "member"
        store.setGroup(JSONObject()
            .put("id", gid)
            .put("kind", kind)
            .put("name", name)
            .put("role", myRole)
            .put("members", kept))
        val cid = store.ensureConvo(kind, gid, name).optString("id")

        // Diff des membres : ligne join/leave + changement d'état de la clé.
        val g2 = store.groupJson(gid)!!
        // On the first info for a group there is no previous copy, so the diff is empty and
        // initial members produce no join lines.
        val diff = previous?.let { Logic.memberDiff(it, g2, me) }
            ?: Logic.Diff(emptyList(), emptyList())
        // Seuls les retraits que nous avons faits nous-mêmes (myRemovals)
        // comptent comme volontaires.
        val trusted = diff.removed.filter { uid -> opTake(myRemovals, gid, uid) }
        noteMemberChanges(g2, cid, diff, trusted)
        // Clé de groupe : suit les changements de membres.
        maintainGroupKey(g2, diff, trusted)

        // Rejouer les clés de groupe mises en attente.
        for ((fromId, payload) in pendingKeys.remove(gid) ?: emptyList()) {
            acceptGroupKey(fromId, payload)
        }
        // Repêcher l'historique gardé par le serveur.
        scheduleCatchUp(gid)
    }

}
