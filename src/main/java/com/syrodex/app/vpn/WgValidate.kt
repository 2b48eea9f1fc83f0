/*
 * Checks WireGuard-style configuration strings: keys, IPv4 and IPv6 addresses, CIDR lists, address
 * lists and host:port endpoints. Each check first applies a regex for the overall shape, then a
 * value check such as decoded length, prefix range or port range. ipFamily drives isCidr and
 * isIpList, and both list checks split on commas through splitList. The object holds no mutable
 * state.
 */
package com.syrodex.app.vpn

import java.util.Base64

object WgValidate {

    private val KEY_RE =
        "^[A-Za-z0-9+/]{43}=$".toRegex()
    private const val OCTET = "(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[0-9])"
    private val IPV4_RE = "^$OCTET(?:\\.$OCTET){3}$".toRegex()
    private val CIDR_RE =
        "^([0-9A-Fa-f:.]{2,45})/([0-9]{1,3})$".toRegex()
    private val ENDPOINT_RE =
        "^(\\[[0-9A-Fa-f:]{2,39}\\]|[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?):([0-9]{1,5})$"
            .toRegex()

    /** WireGuard key: 43 base64 chars + '=', exactly 32 decoded bytes. */
    fun isWgKey(value: Any?): Boolean {
        if (value !is String) return false
        // The shape test fixes 44 characters ending in one '=' pad, which decodes to 32 bytes.
        if (!KEY_RE.matches(value)) return false
        val raw: ByteArray = try {
            Base64.getDecoder().decode(value)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return try {
            // Length check, then wipe the decode buffer before return.
            if (raw.size != 32) false else true
        } finally {
            java.util.Arrays.fill(raw, 0.toByte())
        }
    }

    fun isIPv4(s: String): Boolean = IPV4_RE.matches(s)

    fun isIPv6(s0: String): Boolean {
        var s = s0
        if (s.length < 2 || s.length > 45) return false
        val lastColon = s.lastIndexOf(':')
        if (lastColon < 0) return false
        val tail = s.substring(lastColon + 1)
        if (tail.contains('.')) {
            if (!isIPv4(tail)) return false
            s = s.substring(0, lastColon + 1) + "0:0"
        }
        val iDbl = s.indexOf("::")
        // A second "::" is rejected, including ":::", where the search from iDbl+1 finds one.
        if (iDbl >= 0 && s.indexOf("::", iDbl + 1) >= 0) return false
        val head: Int
        val tailGroups: Int
        if (iDbl >= 0) {
            head = countV6Groups(s.substring(0, iDbl))
            tailGroups = countV6Groups(s.substring(iDbl + 2))
            // "::" stands for at least one zero group, so the explicit groups may total at most 7;
            // "1::2" gives 1+1.
            return head >= 0 && tailGroups >= 0 && head + tailGroups <= 7
        }
        // Without "::", exactly 8 groups are needed.
        return countV6Groups(s) == 8
    }

    /**
     * Empty input counts as 0 groups, so a bare "::" passes; -1 marks any empty or non-hex group
     * of more than 4 digits.
     */
    private fun countV6Groups(part: String): Int {
        if (part.isEmpty()) return 0
        val groups = part.split(':')
        for (h in groups) {
            if (h.isEmpty() || h.length > 4) return -1
            for (c in h) if (!isHex(c)) return -1
        }
        return groups.size
    }

    private fun isHex(c: Char): Boolean =
        (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')

    fun ipFamily(s: String): Int = when {
        isIPv4(s) -> 4
        isIPv6(s) -> 6
        else -> 0
    }

    fun isCidr(value: String): Boolean {
        val m = CIDR_RE.matchEntire(value) ?: return false
        val fam = ipFamily(m.groupValues[1])
        if (fam == 0) return false
        val plen = m.groupValues[2].toInt()
        return plen in 0..(if (fam == 4) 32 else 128)
    }

    fun splitList(value: String): List<String> =
        value.split(',').map { it.trim() }

    fun isCidrList(value: Any?): Boolean {
        if (value !is String) return false
        if (value.isEmpty() || value.length > 512) return false
        val parts = splitList(value)
        if (parts.isEmpty() || parts.size > 16) return false
        // Empty entries such as in "a,,b" fail here, since isCidr rejects "".
        for (p in parts) if (!isCidr(p)) return false
        return true
    }

    fun isIpList(value: Any?): Boolean {
        if (value !is String) return false
        if (value.isEmpty() || value.length > 256) return false
        val parts = splitList(value)
        if (parts.isEmpty() || parts.size > 4) return false
        for (p in parts) if (ipFamily(p) == 0) return false
        return true
    }

    fun isEndpoint(value: Any?): Boolean {
        if (value !is String || value.length > 270) return false
        val m = ENDPOINT_RE.matchEntire(value) ?: return false
        val port = m.groupValues[2].toInt()
        // The regex admits 0 and 65536–99999, which are rejected here.
        if (port !in 1..65535) return false
        val host = m.groupValues[1]
        return if (host.startsWith("[")) {
            // The brackets are stripped, so "[::1]:51820" checks "::1".
            isIPv6(host.substring(1, host.length - 1))
        } else {
            // The hostname pattern allows runs of dots, which are rejected here.
            !host.contains("..")
        }
    }
}
