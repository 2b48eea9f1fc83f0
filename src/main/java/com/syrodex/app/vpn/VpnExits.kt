package com.syrodex.app.vpn

import com.syrodex.app.contract.VpnExit
import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Les sorties VPN : la liste intégrée à l'application, la lecture de la liste
 * envoyée par le serveur et son cache.
 */
object VpnExits {
    /** Nombre maximal de sorties retenues. */
    const val MAX_EXITS = 16
    /** Taille maximale d'un champ d'une sortie. */
    private const val MAX_TEXT = 64

    /**
     * Used whenever the cache is missing or invalid.
     */
    val BUILT_IN: List<VpnExit> = listOf(
        VpnExit("nl-ams", "Amsterdam", "Pays-Bas", "NL", 52.3676, 4.9041, n = 3),
        VpnExit("hk-hkg", "Hong Kong", "Chine", "HK", 22.3193, 114.1694, n = 5),
        VpnExit("us-nyc", "New York", "États-Unis", "US", 40.7128, -74.0060, n = 4),
    )

    /** Sortie retenue tant que l'utilisateur n'en a pas choisi une autre. */
    const val DEFAULT_ID = "nl-ams"

    /** Le tunnel commence en France, ce que l'écran rappelle. */
    const val ENTRY_COUNTRY = "France"

    /**
     * Ids are 1 to 32 characters and cannot start or end with a hyphen: "nl-ams" passes, "-nl"
     * fails.
     */
    private val ID_RE = Regex("^[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?$")
    private val CC_RE = Regex("^[A-Z]{2}$")

    /** Un identifiant de sortie n'est accepté qu'en slug ASCII minuscule. */
    fun isId(value: Any?): Boolean = value is String && ID_RE.matches(value)

    private fun cleanText(value: Any?): String? {
        if (value !is String) return null
        val trimmed = value.trim()
        // Trimming comes first, so whitespace-only text is refused and the 64-character limit
        // counts trimmed text.
        if (trimmed.isEmpty() || trimmed.length > MAX_TEXT) return null
        // Refuse les caractères de contrôle et les marques de direction invisibles.
        if (trimmed.any { it.code < 0x20 || it.code in 0x7f..0x9f || it in "\u200E\u200F" || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 }) return null
        return trimmed
    }

    private fun number(value: Any?, min: Double, max: Double): Double? {
        val n = when (value) {
            is Int -> value.toDouble()
            is Long -> value.toDouble()
            is Double -> value
            is Float -> value.toDouble()
            is BigDecimal -> value.toDouble()
            is BigInteger -> value.toDouble()
            else -> return null
        }
        // NaN, infinities and values outside the inclusive bounds are refused.
        if (!n.isFinite() || n < min || n > max) return null
        return n
    }

    private fun exitNumber(value: Any?): Int? {
        // Only integral JSON values from 1 to 254 count, so 3.0 is refused.
        if (value is Int) return if (value in 1..254) value else null
        if (value is Long && value in 1L..254L) return value.toInt()
        return null
    }

    /** La sortie intégrée portant cet identifiant, s'il y en a une. */
    fun builtIn(id: String?): VpnExit? = BUILT_IN.firstOrNull { it.id == id }

    /**
     * Lit la liste de sorties envoyée par le serveur. Chaque champ est
     * contrôlé ; les entrées invalides ou en double sont écartées.
     */
    fun parse(list: Any?, withUp: Boolean = true): List<VpnExit>? {
        if (list !is JSONArray) return null
        val exits = ArrayList<VpnExit>()
        val ids = HashSet<String>()
        // At most 64 entries are scanned and 16 kept, whatever the array length.
        for (i in 0 until minOf(list.length(), MAX_TEXT)) {
            if (exits.size >= MAX_EXITS) break
            val data = list.opt(i) as? JSONObject ?: continue
            val id = (data.opt("id") as? String)?.takeIf(::isId) ?: continue
            val city = cleanText(data.opt("city")) ?: continue
            val country = cleanText(data.opt("country")) ?: continue
            val cc = (data.opt("cc") as? String) ?: continue
            if (!cc.matches(CC_RE)) continue
            // An id is recorded only once its entry fully passes, so an invalid first entry does
            // not block a later valid one.
            if (id in ids) continue
            val lat = number(data.opt("lat"), -90.0, 90.0) ?: continue
            val lon = number(data.opt("lon"), -180.0, 180.0) ?: continue
            ids.add(id)
            exits.add(VpnExit(
                id, city, country, cc, lat, lon,
                if (withUp) data.opt("up") == true else null,
                n = exitNumber(data.opt("n")) ?: builtIn(id)?.n))
        }
        // An empty result gives null, so callers fall back.
        return exits.takeIf { it.isNotEmpty() }
    }

    /** Écrit la liste en JSON pour le cache. */
    @Throws(JSONException::class)
    fun toCache(list: List<VpnExit>): String = JSONArray().apply {
        // The up flag is not written; fromCache reads with withUp false.
        for (exit in list) put(JSONObject()
            .put("id", exit.id)
            .put("city", exit.city)
            .put("country", exit.country)
            .put("cc", exit.cc)
            .put("lat", exit.lat)
            .put("lon", exit.lon)
            .apply { exit.n?.let { put("n", it) } })
    }.toString()

    /** Relit la liste en cache ; null si elle est absente, trop longue ou invalide. */
    fun fromCache(text: String?): List<VpnExit>? {
        // Overlong text is refused before any JSON parsing.
        if (text.isNullOrEmpty() || text.length > 16384) return null
        return try { parse(JSONArray(text), false) } catch (e: Exception) { null }
    }

    /** La liste en cache si elle est valide, sinon les sorties intégrées. */
    fun initial(cache: String?): List<VpnExit> = fromCache(cache) ?: BUILT_IN

    /**
     * Even an empty list yields DEFAULT_ID.
     */
    fun defaultId(list: List<VpnExit>): String =
        list.firstOrNull { it.id == DEFAULT_ID }?.id ?: list.firstOrNull()?.id ?: DEFAULT_ID

    /** La sortie mémorisée si elle existe encore, sinon la sortie de départ. */
    fun retained(saved: String?, list: List<VpnExit>): String =
        if (saved != null && list.any { it.id == saved }) saved else defaultId(list)

    fun find(list: List<VpnExit>, id: String?): VpnExit? = list.firstOrNull { it.id == id }

    /** Pays et ville où débouche le trafic. */
    fun place(e: VpnExit): String = "${e.country}, ${e.city}"

    /** Phrase courte pour l'écran principal, sans l'identifiant technique. */
    fun route(e: VpnExit): String = "Entrée ${ENTRY_COUNTRY} → sortie ${e.city}"
}
