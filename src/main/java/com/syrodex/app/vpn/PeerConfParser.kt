package com.syrodex.app.vpn

import com.syrodex.app.contract.PeerConf
import com.syrodex.app.contract.VpnExit
import java.math.BigDecimal
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONObject

/**
 * Parsing + validation de la réponse du serveur VPN, et rendu du `.conf`.
 *
 * Le champ `exit` n'est contrôlé que si [expected] est fourni : il doit alors égaler
 * l'id de la sortie attendue, et le DNS tunnel doit être ancré à cette sortie.
 * [expected] == null : aucun contrôle d'identité de sortie.
 *
 * THROWS [VpnException] si : ok != true, forme invalide (isCidrList/isWgKey/isEndpoint/
 * isIpList/isCidrList), route requise absente de [REQUIRED_ROUTES], PSK absente/nulle/vide
 * ou invalide, keepalive non entier ou hors plage, ou — UNIQUEMENT si [expected] != null —
 * écart `exit`/DNS tunnel vs expected.
 *
 * Aucun Log ici.
 */
object PeerConfParser {
    const val MSG_NOT_FULL = "Le serveur VPN ne propose pas un tunnel complet — connexion refusée."
    const val MSG_NO_PSK  = "Serveur trop ancien : il ne fournit pas de clé pré-partagée WireGuard — connexion refusée."
    const val MSG_BAD     = "Réponse invalide du serveur VPN."
    /** Routes exigées dans allowedIPs (tunnel complet). */
    val REQUIRED_ROUTES = listOf("0.0.0.0/0", "::/0")

    /** Format exact du DNS tunnel d'une sortie : `10.75.N.1` ou `10.75.N.2`. Autres → rejet. */
    private val EXIT_DNS_RE = Regex("^10\\.75\\.(0|[1-9][0-9]{0,2})\\.([12])$")

    fun parse(json: JSONObject?, expected: VpnExit? = null): PeerConf {
        // Only a Boolean true passes; the string "true" or the number 1 are rejected.
        if (json == null || json.opt("ok") != true) throw VpnException(MSG_BAD)

        // keepalive : défaut 25 si ABSENT ; si présent il est validé par integral.
        val keepaliveRaw: Any? = if (json.has("keepalive")) json.opt("keepalive") else 25

        val address = json.opt("address")
        val serverPublicKey = json.opt("serverPublicKey")
        val endpoint = json.opt("endpoint")
        val dns = json.opt("dns")
        val allowedIPs = json.opt("allowedIPs")

        // Validation de FORME avant tout.
        if (!WgValidate.isCidrList(address)) throw VpnException(MSG_BAD)
        if (!WgValidate.isWgKey(serverPublicKey)) throw VpnException(MSG_BAD)
        if (!WgValidate.isEndpoint(endpoint)) throw VpnException(MSG_BAD)
        if (!WgValidate.isIpList(dns)) throw VpnException(MSG_BAD)
        if (!WgValidate.isCidrList(allowedIPs)) throw VpnException(MSG_BAD)

        // AllowedIPs OMETTANT une route requise → tunnel non complet → rejet.
        // Ces champs sont des String après validation.
        val allowedTokens = WgValidate.splitList(allowedIPs as String)
        for (route in REQUIRED_ROUTES) {
            if (!allowedTokens.contains(route)) throw VpnException(MSG_NOT_FULL)
        }

        // Clé pré-partagée obligatoire : absente/nulle/vide → rejet (pas de repli sans PSK).
        val psk = if (json.has("presharedKey")) json.opt("presharedKey") else null
        // An empty string or JSON null counts as absent and gets the PSK-specific message. Any
        // other malformed value falls through to MSG_BAD below.
        if (psk == null || psk == JSONObject.NULL || psk == "") {
            throw VpnException(MSG_NO_PSK)
        }
        if (!WgValidate.isWgKey(psk)) throw VpnException(MSG_BAD)

        // keepalive : entier dans 0..65535.
        val keepalive = integral(keepaliveRaw)
        // 0..65535 is the unsigned 16-bit range; 0 is accepted, and the missing-key default of 25
        // passes.
        if (keepalive == null || keepalive < 0 || keepalive > 65535) {
            throw VpnException(MSG_BAD)
        }

        // ── Identité de sortie : UNIQUEMENT si expected != null ──
        if (expected != null) {
            // `exit` doit être une chaîne égale à l'id attendu.
            val v = json.opt("exit")
            // A non-string exit, even a number equal to the id's text, is rejected.
            if (v !is String || v != expected.id) throw VpnException(MSG_BAD)
            // DNS tunnel : une seule adresse, conforme et ancrée à l'octet N de la sortie.
            val dnsTokens = WgValidate.splitList(dns as String)
            // Any list of other than one address is rejected, so a second resolver cannot sit
            // beside the anchored one.
            if (dnsTokens.size != 1) throw VpnException(MSG_BAD)
            if (!isExitDns(dnsTokens[0], expected.n)) {
                throw VpnException(MSG_BAD)
            }
        }

        return PeerConf(
            address = WgValidate.splitList(address as String).joinToString(", "),
            serverPublicKey = serverPublicKey as String,
            presharedKey = psk as String,
            endpoint = endpoint as String,
            dns = WgValidate.splitList(dns as String).joinToString(", "),
            allowedIPs = allowedTokens.joinToString(", "),
            keepalive = keepalive.toInt()
        )
    }

    /** `10.75.N.1|2` strict, N ≤ 255 ; ancré à [n] si non null. */
    fun isExitDns(value: String, n: Int?): Boolean {
        val m = EXIT_DNS_RE.matchEntire(value) ?: return false
        val nn = m.groupValues[1].toInt()
        // The regex admits up to three digits for N (e.g. 999), so values above 255 are cut here.
        // Leading zeros such as "010" never match.
        if (nn > 255) return false
        // A null n accepts any N in 0..255 without anchoring to a particular exit.
        return n == null || nn == n
    }

    /**
     * Entier exact depuis une valeur numérique JSON. 25.0 accepté ; 25.7, valeurs non finies
     * et Double de magnitude ≥ 1e15 rejetés. Retourne null pour tout rejet.
     */
    private fun integral(v: Any?): Long? = when (v) {
        is Int -> v.toLong()
        is Long -> v
        is Short -> v.toLong()
        is Byte -> v.toLong()
        is Double -> {
            // 1e15 is below 2^53, so every accepted Double is an exact integer before toLong. For
            // example, 25.0 gives 25, while 25.7 fails the floor test and yields null.
            if (!v.isFinite() || v != floor(v) || abs(v) >= 1e15) null else v.toLong()
        }
        is Float -> {
            val dv = v.toDouble()
            if (!dv.isFinite() || dv != floor(dv)) null else v.toLong()
        }
        is BigDecimal -> try { v.longValueExact() } catch (e: ArithmeticException) { null }
        is BigInteger -> if (v.bitLength() < 63) v.toLong() else null
        else -> null
    }

    /** Première adresse du CSV address, sans préfixe. */
    fun tunnelAddress(peer: PeerConf): String =
        WgValidate.splitList(peer.address)[0].substringBefore('/')

    /** Première adresse du CSV dns. */
    fun gateway(peer: PeerConf): String = WgValidate.splitList(peer.dns)[0]

    /** Hôte de l'endpoint : avant le dernier `:`, sans crochets IPv6. */
    fun endpointHost(peer: PeerConf): String =
        peer.endpoint.substringBeforeLast(':').removePrefix("[").removeSuffix("]")

    /** Rendu du `.conf` avec la clé privée. */
    fun render(privateKey: String, p: PeerConf): String = listOf(
        "[Interface]",
        "PrivateKey = $privateKey",
        "Address = ${p.address}",
        "DNS = ${p.dns}",
        "",
        "[Peer]",
        "PublicKey = ${p.serverPublicKey}",
        "PresharedKey = ${p.presharedKey}",
        "Endpoint = ${p.endpoint}",
        "AllowedIPs = ${p.allowedIPs}",
        "PersistentKeepalive = ${p.keepalive}",
        ""
    ).joinToString("\n")

    /**
     * `.conf` réduit à `[Interface]` avec une clé aléatoire : 32 octets crypto-aléatoires
     * encodés en base64 ; le tampon est remis à zéro aussitôt.
     */
    fun renderPlaceholder(): String {
        // 32 bytes is the length of a WireGuard private key, so the placeholder has a valid key
        // shape.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val b64 = Base64.getEncoder().encodeToString(bytes)
        bytes.fill(0)
        return listOf("[Interface]", "PrivateKey = $b64", "").joinToString("\n")
    }
}
