/*
 * Feeds literal inputs to Logic.normalizeServerUrl, VpnExits.parse, PeerConfParser.parse and
 * UpdateLogic, and checks what is accepted, what it becomes and which error each refusal carries.
 * It runs as plain JUnit, with no Android runner.
 */
package com.syrodex.app.core

import com.syrodex.app.update.UpdateException
import com.syrodex.app.update.UpdateLogic
import com.syrodex.app.vpn.PeerConfParser
import com.syrodex.app.vpn.VpnException
import com.syrodex.app.vpn.VpnExits
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The rules the app applies to what it reads from its servers and from the user. */
class ServerRulesTest {
    @Test
    fun serverUrlAcceptsHttpsAnywhereAndHttpOnLocalhost() {
        // Surrounding spaces and the trailing slash are dropped, and the host is lower-cased.
        assertEquals("https://chat.example.org", Logic.normalizeServerUrl(" https://Chat.Example.org/ "))
        assertEquals("https://chat.example.org:8443", Logic.normalizeServerUrl("https://chat.example.org:8443"))
        assertEquals("http://localhost:8080", Logic.normalizeServerUrl("http://localhost:8080"))
        // Plain http is refused for a non-localhost host, and any path, user info, query or
        // missing scheme also gives null.
        assertNull(Logic.normalizeServerUrl("http://chat.example.org"))
        assertNull(Logic.normalizeServerUrl("https://chat.example.org/ws"))
        assertNull(Logic.normalizeServerUrl("https://user@chat.example.org"))
        assertNull(Logic.normalizeServerUrl("https://chat.example.org/?a=1"))
        assertNull(Logic.normalizeServerUrl("chat.example.org"))
    }

    /**
     * up may be passed as a non-Boolean to check the type rule.
     */
    private fun exit(id: String, n: Int, up: Any = true) = JSONObject().put("id", id).put("city", "Paris")
        .put("country", "France").put("cc", "FR").put("lat", 48.85).put("lon", 2.35).put("up", up).put("n", n)

    private fun key() = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })

    private fun peer(exit: String, dns: String, allowed: String = "0.0.0.0/0, ::/0") = JSONObject().put("ok", true)
        .put("address", "10.8.0.2/32").put("serverPublicKey", key()).put("endpoint", "vpn.example.org:51820")
        .put("dns", dns).put("allowedIPs", allowed).put("presharedKey", key()).put("keepalive", 25).put("exit", exit)

    /**
     * Returns the VpnException message. The AssertionError from fail is not a VpnException, so it
     * escapes and fails the test.
     */
    private fun vpnError(block: () -> Unit): String? =
        try { block(); fail("accepted"); null } catch (e: VpnException) { e.message }

    @Test
    fun exitListAndPeerConfig() {
        val list = JSONArray().put(exit("par-1", 7)).put(exit("par-1", 8)).put(exit("BAD id", 9)).put(exit("ams", 3, "true"))
        val exits = VpnExits.parse(list)!!
        // The duplicate par-1 keeps only its first entry, and "BAD id" is dropped.
        assertEquals(listOf("par-1", "ams"), exits.map { it.id })
        // ams gave up as the string "true", which reads back as false.
        assertEquals(listOf(true, false), exits.map { it.up })
        assertNull(VpnExits.parse(JSONArray()))

        val conf = PeerConfParser.parse(peer("par-1", "10.75.7.1"), exits[0])
        assertEquals("10.75.7.1", conf.dns)
        assertEquals(25, conf.keepalive)
        // IPv4-only allowedIPs is refused with MSG_NOT_FULL.
        assertEquals(PeerConfParser.MSG_NOT_FULL, vpnError { PeerConfParser.parse(peer("par-1", "10.75.7.1", "0.0.0.0/0"), exits[0]) })
        assertEquals(PeerConfParser.MSG_BAD, vpnError { PeerConfParser.parse(peer("par-1", "10.75.8.1"), exits[0]) })
        // A peer naming an exit other than the one passed is refused.
        assertEquals(PeerConfParser.MSG_BAD, vpnError { PeerConfParser.parse(peer("ams", "10.75.7.1"), exits[0]) })
        assertEquals(PeerConfParser.MSG_NO_PSK, vpnError { PeerConfParser.parse(peer("par-1", "10.75.7.1").put("presharedKey", ""), exits[0]) })
    }

    @Test
    fun updateManifestRules() {
        val origin = "https://updates.example.org"
        fun doc(url: String = "$origin/download/syrodex-2.apk", sha: String = "a".repeat(64), size: Any = 1234) =
            JSONObject().put("version", "2.0.0").put("versionCode", 2).put("url", url).put("sha256", sha).put("size", size)
        val info = UpdateLogic.parseInfo(doc(), origin)
        assertEquals(2L, info.versionCode)
        // isNewer needs a strictly greater versionCode: 2 against 1 is true, and 2 against 2 is
        // false.
        assertTrue(UpdateLogic.isNewer(info, 1))
        assertFalse(UpdateLogic.isNewer(info, 2))
        // The refusals cover another host, another port, a path outside /download/, an upper-case
        // sha256 and a fractional size.
        for (bad in listOf(
            doc(url = "https://evil.example.org/download/syrodex-2.apk"),
            doc(url = "$origin:8443/download/syrodex-2.apk"),
            doc(url = "$origin/files/syrodex-2.apk"),
            doc(sha = "A".repeat(64)),
            doc(size = 1.5),
        )) {
            try { UpdateLogic.parseInfo(bad, origin); fail("accepted $bad") } catch (_: UpdateException) {}
        }
    }
}
