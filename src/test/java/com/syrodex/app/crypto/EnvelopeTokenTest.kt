/*
 * Round-trips the crypto layer's account export token and its DM and group envelopes, and checks
 * that each failure surfaces as a CryptoException whose code names the cause. Every test generates
 * fresh key bundles, so no state is shared between tests.
 */
package com.syrodex.app.crypto

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class EnvelopeTokenTest {
    /**
     * Returns the code of the CryptoException that block throws; if block returns normally, fail
     * raises an AssertionError, which this catch does not take, so the test fails.
     */
    private fun codeOf(block: () -> Unit): String =
        try { block(); fail("no CryptoException"); "" } catch (e: CryptoException) { e.code }

    @Test
    fun accountTokenOpensOnlyWithItsPassphrase() {
        val bundle = Keys.generate()
        val token = Account.exportAccount("correct horse", bundle)
        // The token is padded with spaces and a newline, so import is expected to ignore
        // surrounding whitespace.
        assertEquals(bundle, Account.importAccount("correct horse", "  $token\n"))
        assertEquals("bad_passphrase", codeOf { Account.importAccount("wrong horse", token) })
        assertEquals("bad_token", codeOf { Account.importAccount("correct horse", "{}") })
    }

    @Test
    fun dmSealedForBobOpensForBobOnly() {
        val alice = Keys.load(Keys.generate())
        val bob = Keys.load(Keys.generate())
        val env = Envelope.sealDm(
            Envelope.DmSealParams(alice.userId, bob.userId, bob.dhPub, alice.dhPriv, alice.identityPriv),
            JSONObject().put("kind", "text").put("text", "salut"),
        ).toJson()
        val open = Envelope.DmOpenParams(bob.userId, bob.dhPriv, alice.dhPub, alice.identityPub)
        assertEquals("salut", Envelope.openDm(JSONObject(env.toString()), open).getString("text"))
        // A reversed ciphertext string is expected to fail as bad_signature rather than as a
        // decryption error.
        val tampered = JSONObject(env.toString()).put("ct", env.getString("ct").reversed())
        assertEquals("bad_signature", codeOf { Envelope.openDm(tampered, open) })
        val asAlice = Envelope.DmOpenParams(alice.userId, alice.dhPriv, alice.dhPub, alice.identityPub)
        // Alice's keys are valid, but the envelope is addressed to Bob, so opening it under her
        // user id must fail with not_for_me.
        assertEquals("not_for_me", codeOf { Envelope.openDm(env, asAlice) })
    }

    @Test
    fun gmOpensWithTheGroupKeyAndItsAuthor() {
        val alice = Keys.load(Keys.generate())
        val gk = Envelope.newGroupKey()
        val env = Envelope.sealGm(
            Envelope.GmSealParams(alice.userId, "g1", gk.kid, gk.key, alice.identityPriv),
            JSONObject().put("kind", "text").put("text", "à tous"),
        ).toJson()
        assertEquals("à tous", Envelope.openGm(env, Envelope.GmOpenParams(gk.key, alice.identityPub)).getString("text"))
        val other = Keys.load(Keys.generate())
        assertEquals("bad_signature", codeOf { Envelope.openGm(env, Envelope.GmOpenParams(gk.key, other.identityPub)) })
        assertEquals("bad_envelope", codeOf { Envelope.openGm(JSONObject(env.toString()).put("kind", "dm"), Envelope.GmOpenParams(gk.key, alice.identityPub)) })
    }
}
