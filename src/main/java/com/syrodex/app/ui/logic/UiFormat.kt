package com.syrodex.app.ui.logic

import com.syrodex.app.contract.Timer
import java.net.URI
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/**
 * Logique pure de rendu et de recherche, testable sans Android :
 * un écran se réduit à la composition Compose. ZÉRO dépendance Android.
 */
object UiFormat {
    /** @pseudo du contact : 3-20 car `[a-z0-9_]` après normalisation. */
    val HANDLE_RE = Regex("^[a-z0-9_]{3,20}$")
    /**
     * Send choices in seconds are 1 h, 1 day, 2 days and 7 days. Read choices are 30 s, 5 min, 1 h
     * and 1 day. All lie within MIN_SECONDS..MAX_SECONDS.
     */
    val SEND_CHOICES = listOf(3600, 86400, 172800, 604800)
    val READ_CHOICES = listOf(30, 300, 3600, 86400)
    const val MIN_SECONDS = 30
    /**
     * 365 × 86400 = 31,536,000, so the largest customDays value (365) is exactly this bound.
     */
    const val MAX_SECONDS = 31_536_000

    /** trim, retire les @ de tête, minuscules. */
    fun normalizeHandle(h: String?): String = (h ?: "").trim().replace(Regex("^@+"), "").lowercase()

    fun isHandle(h: String?): Boolean = HANDLE_RE.matches(h ?: "")

    /** requête de recherche serveur : n'émet que si déjà un @pseudo valide. */
    fun searchHandle(q: String?): String? {
        val h = normalizeHandle(q)
        return if (isHandle(h)) h else null
    }

    /** découpe / normalise / dédoublonne une saisie de @pseudos séparés par espaces, virgules ou points-virgules. */
    fun parseHandles(text: String?): List<String> {
        val out = mutableListOf<String>()
        for (t in (text ?: "").split(Regex("[\\s,;]+"))) {
            val h = normalizeHandle(t)
            if (h.isNotEmpty() && !out.contains(h)) out.add(h)
        }
        return out
    }

    /** nettoie un champ @pseudo en cours de saisie (minuscules, sans @, ≤20). */
    fun handleInput(raw: String): String = normalizeHandle(raw).take(20)

    /** borne/normalise un minuteur ; sinon fallback. */
    fun normalizeTimer(t: Timer?, fallback: Timer? = null): Timer? = when {
        // Timers are never clamped: a null timer, an unknown mode or out-of-range seconds all
        // yield the fallback.
        t == null -> fallback
        t.mode == "off" -> Timer.OFF
        t.mode == "send" || t.mode == "read" ->
            if (t.seconds in MIN_SECONDS..MAX_SECONDS) Timer(t.mode, t.seconds) else fallback
        else -> fallback
    }

    /**
     * Never null, and any invalid timer counts as off, so two invalid timers compare equal.
     */
    private fun norm(t: Timer?): Timer = normalizeTimer(t, Timer.OFF) ?: Timer.OFF

    fun sameTimer(a: Timer?, b: Timer?): Boolean {
        val x = norm(a)
        val y = norm(b)
        return x.mode == y.mode && x.seconds == y.seconds
    }

    /** minuteur perso depuis un nombre de jours (saisie libre, 1-365). */
    fun customDays(text: String?): Timer? {
        val h = (text ?: "").trim()
        // At most three digits, so toInt cannot overflow. 365 days gives 31,536,000 s.
        if (!h.matches(Regex("^\\d{1,3}$"))) return null
        val days = h.toInt()
        return if (days in 1..365) Timer("send", days * 86400) else null
    }

    // --- Format durée ---

    /** arrondi « demi vers +inf » comme Math.round JS. */
    private fun jsRound(x: Double): Long = kotlin.math.floor(x + 0.5).toLong()

    fun fmtSeconds(s0: Long): String {
        val s = max(0L, s0)
        return when {
            s < 60 -> "$s s"
            s < 3600 -> "${jsRound(s / 60.0)} min"
            // Values up to 48 h stay in hours: 172800 gives "48 h" and 172801 gives "2 jours".
            // Rounding can reach the next unit's value: 3599 s gives "60 min".
            s <= 172_800 -> "${jsRound(s / 3600.0)} h"
            else -> { val d = jsRound(s / 86400.0); "$d jour${if (d > 1) "s" else ""}" }
        }
    }

    fun fmtSeconds(s: Int): String = fmtSeconds(s.toLong())

    /**
     * Libellés de minuteur :
     *  - timerLabel   : 'Désactivé' | 'Après lecture · Xj' | 'Xj'
     *  - timerShort   : ''          | 'Xj après lecture'   | 'Xj'
     */
    fun timerLabel(t: Timer?): String {
        val x = norm(t)
        return when (x.mode) {
            "off" -> "Désactivé"
            "read" -> "Après lecture · ${fmtSeconds(x.seconds)}"
            else -> fmtSeconds(x.seconds)
        }
    }

    fun timerShort(t: Timer?): String {
        val x = norm(t)
        return when (x.mode) {
            "off" -> ""
            "read" -> "${fmtSeconds(x.seconds)} après lecture"
            else -> fmtSeconds(x.seconds)
        }
    }

    /** badge/infobulle d'expiration : temps restant prioritaire, sinon forme relative. */
    fun expiryTitle(exp: Timer?, expiresAt: Long?, now: Long): String? {
        val x = norm(exp)
        if (x.mode == "off") return null
        if (expiresAt != null)
            // Rounds up to whole seconds with a floor of 1, so 1500 ms left shows "1 s"→ no, "2
            // s", and an already past expiry shows "1 s".
            return "S’efface dans ${fmtSeconds(max(1L, ceil((expiresAt - now) / 1000.0).toLong()))}"
        return "S’efface ${fmtSeconds(x.seconds)} après lecture"
    }

    // --- dates / jours ---

    private fun validDate(ts: Long?, zone: ZoneId): ZonedDateTime? {
        if (ts == null) return null
        return try {
            // évite le crash java.time sur un horodatage hors plage.
            if (ts < -8_640_000_000_000_000L || ts > 8_640_000_000_000_000L) null
            else Instant.ofEpochMilli(ts).atZone(zone)
        } catch (e: Exception) { null }
    }

    private fun dayOf(ts: Long?, zone: ZoneId): LocalDate? = validDate(ts, zone)?.toLocalDate()

    private val FR = Locale.FRANCE
    private val fmtHM = DateTimeFormatter.ofPattern("HH:mm", FR)
    private val fmtDM = DateTimeFormatter.ofPattern("dd/MM", FR)
    private val fmtLong = DateTimeFormatter.ofPattern("EEEE d MMMM", FR)
    private val fmtLongY = DateTimeFormatter.ofPattern("d MMMM yyyy", FR)

    /** HH:mm fr-FR (bulle). */
    fun fmtTime(ts: Long?, zone: ZoneId = ZoneId.systemDefault()): String =
        validDate(ts, zone)?.format(fmtHM) ?: ""

    /** sous-titre de liste. */
    fun fmtListTime(ts: Long?, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val dt = validDate(ts, zone) ?: return ""
        val d = dt.toLocalDate()
        if (d == dayOf(now, zone)) return dt.format(fmtHM)
        // Yesterday means the calendar day of the instant exactly 24 h before now.
        if (d == dayOf(now - 86_400_000L, zone)) return "Hier"
        return dt.format(fmtDM)
    }

    /** séparateur de jour du transcript. */
    fun fmtDay(ts: Long?, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val dt = validDate(ts, zone) ?: return ""
        val d = dt.toLocalDate()
        if (d == dayOf(now, zone)) return "Aujourd’hui"
        if (d == dayOf(now - 86_400_000L, zone)) return "Hier"
        // The year is omitted only when the date falls in the current year.
        val fmt = if (d.year == dayOf(now, zone)?.year) fmtLong else fmtLongY
        return dt.format(fmt)
    }

    fun sameDay(a: Long?, b: Long?, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        // A null or out-of-range a never matches, even when b is also null.
        val da = dayOf(a, zone) ?: return false
        return da == dayOf(b, zone)
    }

    /** m:ss ou h:mm:ss (durée note vocale / appel). */
    fun fmtDuration(ms: Long): String {
        // Truncates to whole seconds. 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05",
        // since minutes are unpadded when under an hour.
        val s0 = max(0L, ms / 1000)
        val m0 = s0 / 60
        val h = m0 / 60
        val m = (m0 % 60).toString().padStart(2, '0')
        val s = (s0 % 60).toString().padStart(2, '0')
        return if (h > 0) "$h:$m:$s" else "$m0:$s"
    }

    // --- contacts ---

    /** initiales 1-2 car (contact nommé ou @pseudo nu), MAJUSCULES. */
    fun initials(name: String?): String {
        // Only one leading @ is stripped here, unlike normalizeHandle.
        val n = (name ?: "").trim().replace(Regex("^@"), "")
        if (n.isEmpty()) return "?"
        val parts = n.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // "Léa Martin" gives "LM". Whole code points are used, so a surrogate pair is never split.
        return if (parts.size >= 2) "${firstChar(parts[0])}${firstChar(parts[1])}".uppercase(FR)
        else firstChar(n).uppercase(FR)
    }

    private fun firstChar(s: String): String {
        val cp = s.codePointAt(0)
        return String(Character.toChars(cp))
    }

    /** handle stable tronqué (contact nommé sans @pseudo). */
    fun shortId(id: String?): String = (id ?: "").take(8) + "…"

    /** empreinte groupée par 4. */
    fun fpRows(fp: String?): List<String> {
        val parts = (fp ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return emptyList()
        // Ten groups give rows of 4, 4 and 2.
        return parts.chunked(4) { it.joinToString(" ") }
    }

    /** badge de compteur. */
    fun badge(n: Int): String = if (n <= 0) "" else if (n > 99) "99+" else n.toString()

    // --- recherche « fuzzy » de la liste des conversations ---

    private val combining = Regex("[̀-ͯ]")
    fun foldText(s: String?): String = Normalizer
        .normalize(s ?: "", Normalizer.Form.NFD)
        .replace(combining, "")
        .lowercase()
        .replace("œ", "oe").replace("æ", "ae")
        .replace(Regex("\\s+"), " ").trim()

    /**
     * Recherche fuzzy :
     * - "@lea" matche un pseudo contenant lea ;
     * - "lea" matche contact nommé + handle ;
     * - accents et casse indifférents ;
     * - mots multiples = TOUS requis (ET), pas de sous-séquence.
     */
    fun <T> searchFilter(
        items: List<T>,
        query: String?,
        name: (T) -> String,
        handle: (T) -> String,
    ): List<T> {
        val q = foldText(query)
        val handleOnly = q.startsWith("@")
        // "@ lea" is still a handle-only search. A query of just "@" has no terms and returns
        // every item.
        val terms = q.replace(Regex("^@+\\s*"), "").split(" ").filter { it.isNotEmpty() }
        if (terms.isEmpty()) return items.toList()
        return items.filter { c ->
            val h = foldText(handle(c)).replace(Regex("^@+"), "")
            if (handleOnly && h.isEmpty()) return@filter false
            // Terms contain no spaces, so a single term cannot match across the name and the
            // handle.
            val hay = if (handleOnly) h else "${foldText(name(c))} $h"
            terms.all { hay.contains(it) }
        }
    }

    // --- validation de settings (normalisation silencieuse) ---

    /** thème invalide → "system". */
    fun normalizeTheme(v: String?): String = when (v) {
        "light", "dark" -> v
        else -> "system"
    }

    /** serverUrl : https requis (http AUTORISÉ seulement vers localhost/127.0.0.1), normalisé origin.
     *  Rejette identifiants intégrés, path/query/fragment. Retire le port si défaut. null si invalide. */
    fun normalizeServerUrl(value: String?): String? {
        val v = value?.trim() ?: ""
        if (v.isEmpty()) return null
        val u = try {
            java.net.URI(v)
        } catch (e: Exception) {
            return null
        }
        val scheme = u.scheme?.lowercase() ?: return null
        // A URI without a parsable server authority has a null host and is rejected.
        val host = u.host?.lowercase() ?: return null
        if (u.rawUserInfo != null) return null
        val isLocal = host == "localhost" || host == "127.0.0.1"
        if (!(scheme == "https" || (scheme == "http" && isLocal))) return null
        // Accepter explicitement l'absence de path ("") ou "/", rejeter tout autre path.
        val path = u.rawPath ?: ""
        // The output never ends with "/".
        if (path != "" && path != "/") return null
        if (u.rawQuery != null || u.rawFragment != null) return null
        val port = u.port
        val defaultPort = if (scheme == "https") 443 else 80
        return if (port != -1 && port != defaultPort) "$scheme://$host:$port" else "$scheme://$host"
    }
}
