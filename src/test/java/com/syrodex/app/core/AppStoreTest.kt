/*
 * Checks AppStore against real SecureStorage files in a fresh temp directory for each test, sealed
 * through KeystoreWrapper over AndroidKeyStoreStub. Most tests start from ready, which initialises
 * a store and creates an identity. They then cover message patching and expiry, missed calls, read
 * countdowns, contact pinning and key changes, group attestation and keys, state kept across a new
 * AppStore, and refusal of storage sealed under another KeystoreWrapper.
 */
package com.syrodex.app.core

import android.app.Application
import com.syrodex.app.contract.InitResult
import com.syrodex.app.contract.PinOpts
import com.syrodex.app.contract.PinResult
import com.syrodex.app.contract.Profile
import com.syrodex.app.contract.Timer
import com.syrodex.app.crypto.Identity
import com.syrodex.app.crypto.Keys
import com.syrodex.stubs.AndroidKeyStoreStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** AppStore over a SecureStorage sealed by KeystoreWrapper (stand-in AndroidKeyStore). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStoreTest {
    private lateinit var dir: File

    @Before
    fun setUp() {
        // The keystore stub is installed before KeystoreWrapper is built, and SecureStore is
        // pointed at this directory before any AppStore exists.
        AndroidKeyStoreStub.install()
        dir = Files.createTempDirectory("appstore").toFile()
        SecureStore.install(SecureStorage(dir, KeystoreWrapper()))
    }

    private fun newStore() = AppStore(RuntimeEnvironment.getApplication())

    /**
     * The handle is given with spaces, an @ and capitals, so the normalisation can be checked.
     */
    private fun ready() = runBlocking { newStore().also { it.init(); it.createIdentity("Alice", " @Alice_1 ") } }

    /** A valid profile for a fresh identity, with its dh key replaced by [dhPub] signed by it. */
    private fun profile(s: Session = Session.from(Keys.generate()), dhPub: String = s.dhPub) =
        Profile(s.userId, "bob", "Bob", s.identityPub, dhPub, Identity.signDh(s.identityPriv, s.userId, dhPub))

    @Test
    fun createdIdentityNormalizesTheHandle() {
        // " @Alice_1 " is trimmed, loses its @ and is lower-cased to alice_1.
        assertEquals("alice_1", ready().meHandle())
    }

    @Test
    fun messageIsPatchedThenExpiresAndIsPurged() = runBlocking {
        val store = ready()
        val cid = store.ensureConvo("dm", "ab".repeat(16), null).getString("id")
        // A new DM conversation starts with Timer.DEFAULT_DM.
        assertEquals(Timer.DEFAULT_DM, store.timerOf(cid))
        val msg = JSONObject().put("id", "m1").put("from", "me").put("text", "salut").put("ts", 1L).put("at", 1L)
            .put("dir", "out").put("status", "pending").put("expiresAt", System.currentTimeMillis() + 60_000)
        assertTrue(store.addMessage(cid, msg))
        // Adding the same message id a second time returns false.
        assertFalse(store.addMessage(cid, msg))
        assertEquals(listOf(cid to "m1"), store.pendingOutgoing().map { it.first to it.second.getString("id") })
        // The status patch marks the message failed, but the conversation keeps "salut" as its
        // last text.
        assertTrue(store.patchMessage("m1", JSONObject().put("status", "failed").put("error", "x")))
        assertTrue(store.messages(cid).value.single().failed)
        assertEquals("salut", store.conversation(cid)!!.lastText)
        // expiresAt is still 60 s ahead, so nothing has expired yet.
        assertTrue(store.expiredOutgoing().isEmpty())
        // Moves expiresAt 1 ms into the past; putting JSONObject.NULL removes the error key
        // instead of storing a null.
        store.patchMessage("m1", JSONObject().put("expiresAt", System.currentTimeMillis() - 1).put("error", JSONObject.NULL))
        assertFalse(store.findMessage("m1")!!.second.has("error"))
        assertEquals(listOf("m1"), store.expiredOutgoing().map { it.second.getString("id") })
        // Purging removes the message, empties the message flow, clears lastText and leaves no
        // next expiry.
        store.purgeExpired()
        assertFalse(store.hasMessage("m1"))
        assertNull(store.nextExpiry())
        assertTrue(store.messages(cid).value.isEmpty())
        assertNull(store.conversation(cid)!!.lastText)
    }

    @Test
    fun missedCallsAndReadModeCountdowns() {
        val store = ready()
        val peer = "ef".repeat(16)
        // A missed call with no conversation yet shows as a virtual row.
        store.noteMissedCall("dm", peer)
        assertEquals(1, store.missedRows.value.single { it.virtual }.missedCalls)
        val cid = store.ensureConvo("dm", peer, null).getString("id")
        // Creating the conversation takes over the virtual row, which carries a count of 1.
        assertTrue(store.missedRows.value.isEmpty())
        assertEquals(1, store.conversation(cid)!!.missedCalls)
        store.clearMissed(cid)
        assertEquals(0, store.conversation(cid)!!.missedCalls)
        val read = Logic.timerJson(Timer("read", 300))
        store.addMessage(cid, JSONObject().put("id", "in1").put("from", peer).put("dir", "in").put("exp", read))
        store.addMessage(cid, JSONObject().put("id", "out1").put("dir", "out").put("exp", read))
        // Only the incoming in1 is returned, as an (id, sender) pair; the outgoing out1 is not
        // returned, and a second call finds nothing new.
        assertEquals(listOf("in1" to peer), store.markDisplayed(cid))
        assertTrue(store.markDisplayed(cid).isEmpty())
        // Displaying in1 started its read countdown.
        assertNotNull(store.findMessage("in1")!!.second.opt("expiresAt"))
        assertTrue(store.startReadCountdown("out1"))
        // A later receipt never extends the countdown.
        Thread.sleep(2)
        // After 2 ms, a second receipt for out1 returns false.
        assertFalse(store.startReadCountdown("out1"))
    }

    @Test
    fun contactIsPinnedAndKeyChangeWaitsForAcceptance() {
        val store = ready()
        val s = Session.from(Keys.generate())
        val first = profile(s)
        // Pinning succeeds when expectedId matches the profile's userId; a different expectedId is
        // rejected as bad_profile.
        assertTrue(store.pinContact(first, PinOpts(expectedId = s.userId)) is PinResult.Pinned)
        assertEquals(PinResult.Rejected("bad_profile"), store.pinContact(first, PinOpts(expectedId = "0".repeat(32))))
        // Pinning alone does not make a contact; markKnown does.
        assertFalse(store.isContact(s.userId))
        store.markKnown(s.userId)
        assertTrue(store.isContact(s.userId))
        val newDh = Keys.generate().dhPub
        val changed = store.pinContact(profile(s, newDh), PinOpts())
        // A new dh key under the same identity is held back as a key change, not applied.
        assertTrue(changed is PinResult.KeyChanged)
        val c = store.contact(s.userId)!!
        // Until acceptance, the old dh stays current and the new one waits in keyChange.
        assertEquals(first.dhPub, c.dhPub)
        assertEquals(newDh, c.keyChange!!.dhPub)
        store.acceptKeyChange(s.userId)
        assertEquals(newDh, store.contact(s.userId)!!.dhPub)
        assertNull(store.contact(s.userId)!!.keyChange)
        // nameOf returns the pinned display name.
        assertEquals("Bob", store.nameOf(s.userId))
    }

    @Test
    fun groupAttestationsAndKeys() {
        val store = ready()
        val me = store.session()!!.userId
        val (a, b) = "a".repeat(32) to "b".repeat(32)
        store.setGroup(JSONObject().put("id", "g1").put("kind", "group").put("name", "Amis")
            .put("members", JSONArray().put(JSONObject().put("id", me).put("role", "owner"))
                .put(JSONObject().put("id", a)).put(JSONObject().put("id", b))))
        store.ensureConvo("group", "g1", "Amis")
        assertTrue(store.isMember("g1"))
        assertEquals(listOf(a, b), store.attest("g1", listOf(a, b)))
        // attest returns only the ids newly attested, so repeating a gives an empty list.
        assertEquals(emptyList<String>(), store.attest("g1", listOf(a)))
        // An attested group member counts as a contact.
        assertTrue(store.isContact(b))
        // Only ids that were attested come back; the unknown third id is ignored.
        assertEquals(listOf(a), store.unattest("g1", listOf(a, "c".repeat(32))))
        assertEquals(setOf(b), store.group("g1")!!.attested)
        assertTrue(store.setGroupKey("g1", "k1", "key1", true))
        // A key id that is already stored keeps its first value.
        assertFalse(store.setGroupKey("g1", "k1", "other", true))
        assertTrue(store.setGroupKey("g1", "k2", "key2", false))
        // k1 was stored with true and stays current, while k2 was stored with false and can only
        // be found by its id.
        assertEquals("k1" to "key1", store.currentGroupKey("g1"))
        assertEquals("key2", store.groupKey("g1", "k2"))
        store.noteRemoved("g1", listOf(a), 5.0)
        assertEquals(5.0, store.removedAt("g1", a)!!, 0.0)
        store.removeGroup("g1")
        store.dropGroupKeys("g1")
        store.dropGroupData("g1")
        assertNull(store.currentGroupKey("g1"))
        assertNull(store.removedAt("g1", a))
        // The group's keys and removal times are gone, but conversation g:g1 remains and is marked
        // left.
        assertTrue(store.conversation("g:g1")!!.left)
    }

    @Test
    fun stateSurvivesANewStoreOverTheSameStorage() = runBlocking {
        val store = ready()
        val cid = store.ensureConvo("dm", "cd".repeat(16), null).getString("id")
        store.addMessage(cid, JSONObject().put("id", "m1").put("text", "hello").put("dir", "in"))
        store.setDefaultTimer("group", Timer("read", 300))
        store.markSeen("dm:x", "e1")
        store.addOp(JSONObject().put("id", "op1").put("leave", "g1"))
        // flush writes the state before a second AppStore reads the same storage.
        store.flush()
        val again = newStore()
        assertEquals(InitResult.Ready, again.init())
        assertEquals(store.session()!!.userId, again.session()!!.userId)
        // The incoming message is counted as unread after reload.
        assertEquals(1, again.conversation(cid)!!.unread)
        assertEquals("hello", again.messages(cid).value.single().text)
        assertEquals(Timer("read", 300), again.defaultTimer("group"))
        assertTrue(again.hasSeen("dm:x", "e1"))
        assertEquals(listOf("op1"), again.pendingOps().map { it.getString("id") })
        // A rotated local key still opens the state; an empty stored value reads back.
        again.rotateLocalKey()
        assertEquals("hello", newStore().also { it.init() }.messages(cid).value.single().text)
        SecureStore.set("bootStart", "")
        assertEquals("", SecureStore.storage.getSync("bootStart"))
    }

    @Test
    fun storageSealedByAnotherKeyIsUnreadable() = runBlocking {
        ready().flush()
        // Reinstalls the same directory behind a KeystoreWrapper with another label.
        SecureStore.install(SecureStorage(dir, KeystoreWrapper("another-device")))
        val store = newStore()
        assertEquals(InitResult.Unreadable, store.init())
        assertNull(store.session())
        // init reports Unreadable and no session, yet the store still counts as ready.
        assertTrue(store.ready())
    }
}
