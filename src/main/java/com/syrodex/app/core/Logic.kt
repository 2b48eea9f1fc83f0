package com.syrodex.app.core

import com.syrodex.app.contract.Timer
import java.net.URI
import java.text.Normalizer
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/** Logique pure : timers, autorité de groupe, fraîcheur, recherche. */
object Logic {
    const val TS_FUTURE = 10 * 60_000L
    const val CTL_MAX_AGE = 259_800_000L
    const val SEEN_MAX = 5000
    const val SIGNAL_TTL = 60
    const val MIN_SECONDS = 30
    const val MAX_SECONDS = 31_536_000

    /** 2020-01-01T00:00:00.000Z en millisecondes epoch. */
    val TS_MIN: Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).run {
        // clear() also zeroes the milliseconds, giving an exact midnight.
        clear()
        set(2020, 0, 1, 0, 0, 0)
        timeInMillis
    }

    /** Types de signaux de contrôle. */
    val CTL_TYPES = listOf("timer", "gkey", "del.conv", "member.add", "member.del", "gkey.req")

    /** Classe syntaxique stricte d'un identifiant de compte public. */
    val USER_ID_RE = Regex("^[0-9a-f]{32}$")

    data class Diff(val added: List<String>, val removed: List<String>)

    val TIMER_OFF = Timer.OFF
    val DEFAULT_TIMER_DM = Timer.DEFAULT_DM
    val DEFAULT_TIMER_GROUP = Timer.DEFAULT_GROUP
    val SEND_CHOICES = listOf(3600, 86_400, 172_800, 604_800)
    val READ_CHOICES = listOf(30, 300, 3600, 86_400)
    const val READ_FALLBACK_SECONDS = 259_200
    const val TTL_MIN = 60
    const val TTL_MAX = 259_200

    fun normalizeTimer(t: Timer?, fallback: Timer? = null): Timer? {
        if (t == null) return fallback
        if (t.mode == "off") return Timer.OFF
        if ((t.mode == "send" || t.mode == "read") && t.seconds >= MIN_SECONDS && t.seconds <= MAX_SECONDS) {
            return Timer(t.mode, t.seconds)
        }
        return fallback
    }

    /** Validation stricte d'un timer reçu en JSON. */
    fun normalizeTimerJson(o: Any?, fallback: Timer? = null): Timer? {
        val d = o as? JSONObject ?: return fallback
        val mode = d.opt("mode") as? String ?: return fallback
        if (mode == "off") return Timer.OFF
        if (mode != "send" && mode != "read") return fallback
        // Only JSON numbers count. A string such as "60" yields the fallback.
        val seconds = numberOrNull(d.opt("seconds"))?.takeIf { it.isFinite() } ?: return fallback
        val floor = floor(seconds)
        // The value is floored before the range check, so 29.9 is rejected and 30.7 becomes 30.
        if (floor !in MIN_SECONDS.toDouble()..MAX_SECONDS.toDouble()) return fallback
        return Timer(mode, floor.toInt())
    }

    /** Sortie canonique du timer sérialisé (JSON { mode, seconds }). */
    fun timerJson(t: Timer): JSONObject = JSONObject().put("mode", t.mode).put("seconds", t.seconds)

    fun defaultTimer(kind: String): Timer = if (kind == "dm") DEFAULT_TIMER_DM else DEFAULT_TIMER_GROUP

    fun sameTimer(a: Timer?, b: Timer?): Boolean {
        // Null or invalid timers count as off, so they compare equal to Timer.OFF.
        val x = normalizeTimer(a, Timer.OFF)!!
        val y = normalizeTimer(b, Timer.OFF)!!
        return x.mode == y.mode && x.seconds == y.seconds
    }

    /** 1..365 jours -> timer d'envoi, sinon null. */
    fun customDays(n: Int): Timer? = if (n < 1 || n > 365) null else Timer("send", n * 86_400)

    /**
     * Halves round up, so 90 s gives 1.5 and then "2 min".
     */
    private fun jsRound(x: Double): Long = floor(x + 0.5).toLong()

    fun fmtSeconds(s: Number?): String {
        // Valeur absente ou non finie : comptée pour 0.
        val d = s?.toDouble()?.takeIf { it.isFinite() } ?: 0.0
        // Fractions are floored and negatives become 0, so 59.9 gives "59 s".
        val sec = max(0L, floor(d).toLong())
        if (sec < 60) return "$sec s"
        if (sec < 3600) {
            val m = jsRound(sec / 60.0)
            return "$m min"
        }
        // Inclusive bound, so 172800 s shows as "48 h" and 172801 s as "2 jours".
        if (sec <= 172_800) {
            val h = jsRound(sec / 3600.0)
            return "$h h"
        }
        val d2 = jsRound(sec / 86_400.0)
        // Plural only above one day.
        return "$d2 jour${if (d2 > 1) "s" else ""}"
    }

    fun timerLabel(t: Timer?): String {
        val x = normalizeTimer(t, Timer.OFF)!!
        if (x.mode == "off") return "Désactivé"
        return if (x.mode == "read") "Après lecture · ${fmtSeconds(x.seconds)}" else fmtSeconds(x.seconds)
    }

    fun timerShort(t: Timer?): String {
        val x = normalizeTimer(t, Timer.OFF)!!
        if (x.mode == "off") return ""
        return fmtSeconds(x.seconds) + if (x.mode == "read") " après lecture" else ""
    }

    /** Expiration d'une ligne système (null si off). */
    fun expiryOfSystemLine(timer: Timer?, now: Long): Long? {
        val x = normalizeTimer(timer, Timer.OFF)!!
        // Widen to Long before multiplying, since MAX_SECONDS * 1000 exceeds Int range.
        return if (x.mode == "off") null else now + x.seconds.toLong() * 1000
    }

    fun timerSystemText(t: Timer?): String {
        val x = normalizeTimer(t, Timer.OFF)!!
        if (x.mode == "off") return "Messages éphémères désactivés"
        if (x.mode == "read") return "Messages éphémères : ${fmtSeconds(x.seconds)} après lecture"
        return "Messages éphémères : ${fmtSeconds(x.seconds)}"
    }

    /** Expiration d'un message envoyé : send = émission + durée, read = émission + durée + repli. */
    fun expiryOnSend(exp: Timer?, now: Long): Long? {
        val x = normalizeTimer(exp, Timer.OFF)!!
        if (x.mode == "send") return now + x.seconds.toLong() * 1000
        // Fenêtre de repli en attendant un éventuel accusé de lecture.
        if (x.mode == "read") return now + (x.seconds + READ_FALLBACK_SECONDS).toLong() * 1000
        return null
    }

    fun expiryOnReceive(exp: Timer?, now: Long): Long? {
        val x = normalizeTimer(exp, Timer.OFF)!!
        // In send mode the countdown restarts at receipt. Read mode waits for display.
        return if (x.mode == "send") now + x.seconds.toLong() * 1000 else null
    }

    fun expiryOnDisplay(exp: Timer?, now: Long): Long? {
        val x = normalizeTimer(exp, Timer.OFF)!!
        return if (x.mode == "read") now + x.seconds.toLong() * 1000 else null
    }

    /** Accusé de lecture : ne prolonge jamais, ignoré si pas en mode read. */
    fun expiryOnReadReceipt(exp: Timer?, currentExpiresAt: Long?, now: Long): Long? {
        val x = normalizeTimer(exp, Timer.OFF)!!
        if (x.mode != "read") return currentExpiresAt
        val proposed = now + x.seconds.toLong() * 1000
        // A receipt can only shorten an existing expiry. A later or repeated receipt keeps the
        // earlier value.
        return if (currentExpiresAt != null) min(currentExpiresAt, proposed) else proposed
    }

    /** isExpired : expiresAt inclus passé vaut expiré (borne inclusive). */
    fun isExpired(expiresAt: Long?, now: Long): Boolean = expiresAt != null && expiresAt <= now

    fun sendTtl(exp: Timer?): Int? {
        val x = normalizeTimer(exp, Timer.OFF)!!
        return if (x.mode == "send") clampTtl(x.seconds) else null
    }

    /**
     * Example: 30 becomes 60, and 604800 becomes 259200.
     */
    fun clampTtl(seconds: Int): Int = max(TTL_MIN, min(TTL_MAX, seconds))

    // --- Autorité de groupe --------------------------------------------

    fun roleOf(group: JSONObject?, userId: String?): String? {
        val members = group?.optJSONArray("members") ?: return null
        for (i in 0 until members.length()) {
            val m = members.optJSONObject(i) ?: continue
            if (m.opt("id") != userId) continue
            // A listed member without a role counts as "member", so a non-null result means the
            // user is listed.
            return m.opt("role") as? String ?: "member"
        }
        return null
    }

    fun isManager(group: JSONObject?, userId: String?): Boolean {
        val r = roleOf(group, userId)
        return r == "owner" || r == "admin"
    }

    /** canSetTimer : création/modification du timer, managers seuls en canal/groupe. */
    fun canSetTimer(convoKind: String?, group: JSONObject?, userId: String?): Boolean {
        if (convoKind == null) return false
        if (convoKind == "dm") return true
        return isManager(group, userId)
    }

    /** canDeleteForAll : l'auteur, ou un manager hors DM. */
    fun canDeleteForAll(m: JSONObject?, convoKind: String?, group: JSONObject?, by: String): Boolean {
        if (m == null || convoKind == null) return false
        // System lines can never be deleted for everyone, not even by their author.
        if (m.optBoolean("sys")) return false
        if (m.opt("from") == by) return true
        if (convoKind == "dm") return false
        return isManager(group, by)
    }

    /** Contexte de conversation attendu d'une action distante. */
    data class Ctx(val kind: String, val peer: String? = null, val group: String? = null)

    /**
     * acceptsRemoteDelete : une suppression distante doit venir du même
     * contexte. Une DM ne peut modifier qu'une DM entre ses deux
     * participants ; un groupe ne peut modifier que ce groupe. L'auteur
     * original ou un responsable de groupe vaut autorité.
     */
    fun acceptsRemoteDelete(m: JSONObject?, convo: JSONObject?, group: JSONObject?, from: String, ctx: Ctx?): Boolean {
        if (m == null || convo == null || ctx == null) return false
        if (ctx.kind == "dm") {
            // In a DM the sender must be the conversation's peer, and only their own messages can
            // be deleted.
            if (convo.opt("kind") != "dm" || convo.opt("peer") != ctx.peer || from != ctx.peer) return false
            return m.opt("from") == from
        }
        /**
         * A group context never applies to a DM or to another group's conversation.
         */
        if (convo.opt("kind") == "dm" || convo.opt("groupId") != ctx.group) return false
        return m.opt("from") == from || isManager(group, from)
    }

    /** acceptsReadReceipt : interlocuteur en DM, membre du groupe sinon. */
    fun acceptsReadReceipt(m: JSONObject?, convo: JSONObject?, group: JSONObject?, from: String): Boolean {
        if (m == null || convo == null) return false
        if (m.opt("dir") != "out") return false
        val exp = m.optJSONObject("exp") ?: return false
        if (exp.opt("mode") != "read") return false
        // In a DM only the peer may acknowledge. In groups any listed member may.
        if (convo.opt("kind") == "dm") return convo.opt("peer") == from
        return roleOf(group, from) != null
    }

    // --- Portes de fraîcheur -------------------------------------------

    fun numberOrNull(v: Any?): Double? = (v as? Number)?.toDouble()

    /** Borne ts : nombre fini dans [TS_MIN, now + TS_FUTURE], sinon now. */
    fun boundTs(ts: Any?, now: Long): Long {
        val v = numberOrNull(ts)?.takeIf { it.isFinite() }
        // An out-of-range or non-numeric value is replaced by now rather than rejected.
        if (v == null || v < TS_MIN || v > now + TS_FUTURE) return now
        return v.toLong()
    }

    /**
     * Statut d'un signal de contrôle : "invalid" (non numérique, trop
     * ancien ou trop loin dans le futur), "stale" (pas plus récent que
     * le dernier signal accepté) ou "fresh".
     */
    fun ctlTsState(ts: Any?, last: Double?, now: Long): String {
        val n = numberOrNull(ts)?.takeIf { it.isFinite() } ?: return "invalid"
        if (n < now - CTL_MAX_AGE || n > now + TS_FUTURE) return "invalid"
        // A timestamp equal to the last accepted one is stale, not fresh.
        if (last != null && n <= last) return "stale"
        return "fresh"
    }

    // --- Dédup --------------------------------------------------------

    /** seenPush : borne à max (5000 par défaut), éviction FIFO ; renvoie les évincés. */
    fun seenPush(list: JSONArray, id: String, max: Int = SEEN_MAX): List<String> {
        list.put(id)
        val evicted = mutableListOf<String>()
        // A loop rather than a single removal, so an already oversized list is trimmed down to
        // max, oldest first.
        while (list.length() > max) {
            val o = list.remove(0)
            evicted.add(o as String)
        }
        return evicted
    }

    // --- Monotonie ------------------------------------------------------

    /** mayBecomeCurrent : ts fini et strictement plus récent que lastTs (s'il existe). */
    fun mayBecomeCurrent(ts: Any?, lastTs: Double?): Boolean {
        val safe = numberOrNull(ts)?.takeIf { it.isFinite() } ?: return false
        // An equal timestamp does not replace the current one.
        return lastTs == null || safe > lastTs
    }

    /** afterRemoval : vieux ≤ suppression refusé, sans suppression ok. */
    fun afterRemoval(ts: Any?, removedAt: Double?): Boolean {
        if (removedAt == null) return true
        val n = numberOrNull(ts)?.takeIf { it.isFinite() } ?: return false
        // A timestamp equal to removedAt is refused. Non-numeric values are refused only when a
        // removal exists.
        return n > removedAt
    }

    // --- Membership ----------------------------------------------------

    fun isMember(group: JSONObject?, userId: String?): Boolean = roleOf(group, userId) != null

    /** acceptsGroupSender : membre ; canal = émetteurs managers seuls. */
    fun acceptsGroupSender(group: JSONObject?, from: String): Boolean {
        if (!isMember(group, from)) return false
        // group is non-null here because isMember is false for a null group.
        if (group!!.opt("kind") == "channel") return isManager(group, from)
        return true
    }

    fun memberIds(group: JSONObject?): List<String> {
        val members = group?.optJSONArray("members") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until members.length()) {
            val id = members.optJSONObject(i)?.opt("id")
            if (id is String) out.add(id)
        }
        return out
    }

    /** keyRecipients : membres attestés moins soi. */
    fun keyRecipients(group: JSONObject?, attested: Collection<String>, me: String): List<String> {
        val set = attested.toSet()
        // Output follows group member order, not the order of attested.
        return memberIds(group).filter { it != me && it in set }
    }

    /** canVouch : manager attesté, ou manager au premier contact. */
    fun canVouch(group: JSONObject?, attested: Collection<String>, from: String, firstContact: Boolean = false): Boolean {
        if (!isManager(group, from)) return false
        // firstContact is only considered for someone who is already a manager.
        if (from in attested) return true
        return firstContact
    }

    /** answersKeyRequest : manager + le demandeur est un membre attesté, cooldown 60 s. */
    fun answersKeyRequest(group: JSONObject?, attested: Collection<String>, me: String, from: String, lastAnswerAt: Long?, now: Long): Boolean {
        if (!isManager(group, me) || from == me || !isMember(group, from)) return false
        if (from !in attested) return false
        // The cooldown is 60 s: after an answer at t, requests are refused until t + 60000.
        if (lastAnswerAt != null && now - lastAnswerAt < 60_000) return false
        return true
    }

    /** gkey.req vers les managers uniquement : propriétaires d'abord, au plus 3. */
    fun keyRequestTargets(group: JSONObject?, me: String, attempt: Int = 0): List<String> {
        val members = group?.optJSONArray("members") ?: return emptyList()
        val owners = mutableListOf<String>()
        val admins = mutableListOf<String>()
        for (i in 0 until members.length()) {
            val m = members.optJSONObject(i) ?: continue
            val id = m.opt("id") as? String ?: continue
            if (id == me) continue
            when (m.opt("role")) {
                "owner" -> owners.add(id)
                "admin" -> admins.add(id)
            }
        }
        // The first attempt targets owners only, if there are any. Retries, or groups without
        // owners, fall back to owners followed by admins.
        val pool = if (owners.isNotEmpty() && attempt == 0) owners else owners + admins
        return pool.take(3)
    }

    /** memberDiff : ajoutés et retirés (soi exclu), dans l'ordre des membres. */
    fun memberDiff(oldGroup: JSONObject?, newGroup: JSONObject?, me: String): Diff {
        val old = LinkedHashSet(memberIds(oldGroup))
        val neu = LinkedHashSet(memberIds(newGroup))
        // Sets keep member order and drop duplicate ids.
        val added = neu.filter { it !in old && it != me }
        val removed = old.filter { it !in neu && it != me }
        return Diff(added, removed)
    }

    // --- Multi-serveur / réseau ----------------------------------------

    fun normalizeServerUrl(value: String?): String? {
        if (value == null || value.isNullOrBlank()) return null
        val url = try {
            URI(value.trim())
        } catch (_: Exception) {
            return null
        }
        val scheme = url.scheme?.lowercase() ?: return null
        val host = url.host?.lowercase() ?: return null
        // URLs that carry credentials are rejected.
        if (url.rawUserInfo != null) return null
        val localDev = host == "localhost" || host == "127.0.0.1"
        if (scheme != "https" && !(scheme == "http" && localDev)) return null
        val path = url.rawPath ?: ""
        // Only an empty path or "/" is accepted, and the result never ends with a slash.
        if (path != "" && path != "/") return null
        if (url.rawQuery != null || url.rawFragment != null) return null
        val port = url.port
        val defaultPort = if (scheme == "https") 443 else 80
        return if (port == -1 || port == defaultPort) "$scheme://$host" else "$scheme://$host:$port"
    }

    fun retryDelay(n: Int): Long {
        val attempt = max(0, min(10, n))
        // Attempt is clamped to 0..10 so the shift stays small. The delay is 30 s doubled per
        // attempt and capped: n=3 gives 240000 and n≥5 gives 600000.
        return min(600_000L, 30_000L * (1L shl attempt))
    }

    // --- Divers ---------------------------------------------------------

    fun <T> chunk(list: List<T>, size: Int): List<List<T>> = list.chunked(size)

    private val combining = Regex("[\\u0300-\\u036f]")
    private val spaces = Regex("\\s+")

    val THEMES = listOf("system", "light", "dark")

    /** foldText : NFD + strip diacritiques + casse + œ/æ. */
    fun foldText(s: String?): String {
        val norm = Normalizer.normalize(s ?: "", Normalizer.Form.NFD)
        // Strips combining marks left by NFD, so "É" becomes "e".
        val n = norm.replace(combining, "").lowercase()
        // NFD does not decompose œ/æ, so they are replaced by hand after lowercasing, which also
        // covers Œ/Æ.
        return n.replace("œ", "oe").replace("æ", "ae").replace(spaces, " ").trim()
    }

    data class SearchItem<T>(val name: String?, val handle: String?, val value: T)

    /** AND de sous-chaînes ; préfixe @ : handle normalisé seul. */
    fun <T> searchFilter(items: List<SearchItem<T>>, query: String?): List<SearchItem<T>> {
        val q = foldText(query)
        val handleOnly = q.startsWith("@")
        /**
         * Leading @ signs and the spaces after them are removed, so "@ Ana" searches the handle
         * for "ana".
         */
        val tokens = q.replace(Regex("^@+\\s*"), "").split(" ").filter { it.isNotEmpty() }
        /**
         * An empty query returns every item.
         */
        if (tokens.isEmpty()) return items.toList()
        val out = mutableListOf<SearchItem<T>>()
        for (it in items) {
            // Stored handles lose their leading @ too, so "@ana" and "ana" match alike.
            var hk = foldText(it.handle).replace(Regex("^@+"), "")
            if (handleOnly && hk.isEmpty()) continue
            // Name and handle are joined, so each token may match either one.
            if (!handleOnly) hk = foldText(it.name) + " " + hk
            if (tokens.all { t -> hk.contains(t) }) out.add(it)
        }
        return out
    }

    /** normalizeTheme : whitelist des seules valeurs rendues exactes. */
    fun normalizeTheme(v: String?): String = when (v) {
        "light" -> "light"
        "dark" -> "dark"
        else -> "system"
    }

    internal fun roundMs(x: Double): Long = x.roundToLong()

    /** Horodateur strictement croissant basé sur l'horloge système. */
    class TsClock(private val nowFn: () -> Long = { System.currentTimeMillis() }) {
        private var last = 0L
        @Synchronized
        fun next(): Long {
            // The result never repeats or goes backwards even if the clock does. Two calls at 1000
            // give 1000 then 1001, and a later reading of 900 gives 1002.
            last = max(nowFn(), last + 1)
            return last
        }
    }
}
