package com.syrodex.app.core

import android.app.Application
import com.syrodex.app.contract.Timer
import com.syrodex.app.crypto.KeyBundle
import com.syrodex.app.crypto.Keys
import com.syrodex.stubs.AndroidKeyStoreStub
import com.syrodex.stubs.StubServer
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** ChatEngine jobs between two accounts over the stand-in messenger server (real sockets). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatEngineServerTest {
    private val server = StubServer().start()
    private val running = mutableListOf<Account>()

    private class Account(val store: AppStore, val net: SyrodexNet, val chat: ChatEngine) {
        val id: String get() = store.session()!!.userId
        fun stop() { chat.shutdown(); net.close() }
    }

    @After fun tearDown() { running.forEach { it.stop() }; server.stop() }

    /** An account on its own storage; a new handle is registered with profile.set. */
    private fun account(handle: String?, keys: KeyBundle = Keys.generate(), now: () -> Long = System::currentTimeMillis) = runBlocking {
        AndroidKeyStoreStub.install()
        SecureStore.install(SecureStorage(Files.createTempDirectory("chat").toFile(), KeystoreWrapper("k" + running.size)))
        val store = AppStore(RuntimeEnvironment.getApplication())
        store.init()
        store.installBundle(keys)
        val net = SyrodexNet(server.httpUrl, { store.session() })
        val a = Account(store, net, ChatEngine(store, net, DefaultCryptoFacade, null, now))
        running += a
        a.chat.start(); net.start()
        if (handle != null) a.chat.setProfile(handle.replaceFirstChar { it.uppercase() }, handle)
        a
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) { if (System.currentTimeMillis() > end) fail(what); Thread.sleep(50) }
    }

    private fun Account.msg(cid: String, text: String): JSONObject? = store.messagesJson(cid).firstOrNull { it.optString("text") == text }

    @Test fun dmTextReceiptsAndDeleteForEveryone() = runBlocking {
        val a = account("alice")
        val b = account("bob")
        assertEquals(b.id, a.chat.lookup("@bob")?.id)
        assertEquals("self", (a.chat.openDm("alice").exceptionOrNull() as ChatError).code)
        val conv = a.chat.openDm("bob").getOrThrow()
        // A read-after timer: the read receipt shortens the sender's fallback expiry.
        a.chat.setTimer(conv.id, Timer("read", 60))
        a.chat.sendText(conv.id, "salut")
        val bc = AppStore.convoId("dm", a.id)
        until("received") { b.msg(bc, "salut") != null }
        until("delivered") { a.msg(conv.id, "salut")?.optString("status") == "delivered" }
        val fallback = a.msg(conv.id, "salut")!!.getLong("expiresAt")
        b.chat.openConvo(bc)
        until("read") { a.msg(conv.id, "salut")!!.getLong("expiresAt") < fallback }
        assertTrue(b.msg(bc, "salut")!!.has("expiresAt"))

        a.chat.deleteForEveryone(conv.id, listOf(a.msg(conv.id, "salut")!!.getString("id")))
        assertNull(a.msg(conv.id, "salut"))
        until("deleted for everyone") { b.msg(bc, "salut") == null }
    }

    @Test fun groupCreateAddRemoveRenameLeave() = runBlocking {
        val a = account("alice")
        val b = account("bob")
        val g = a.chat.createGroup("group", "Team", listOf("bob")).getOrThrow()
        until("group key reached bob") { b.store.groupJson(g.id) != null && b.store.currentGroupKey(g.id) != null }
        a.chat.sendText("g:${g.id}", "hello team")
        until("group text") { b.msg("g:${g.id}", "hello team") != null }
        // Only managers add members or change the group's timer.
        assertEquals("forbidden", (runCatching { b.chat.addMember(g.id, "alice") }.exceptionOrNull() as ChatError).code)
        assertEquals("forbidden", (runCatching { b.chat.setTimer("g:${g.id}", Timer.OFF) }.exceptionOrNull() as ChatError).code)

        a.chat.removeMember(g.id, b.id)
        assertFalse(Logic.isMember(a.store.groupJson(g.id), b.id))
        until("removed") { b.store.groupJson(g.id) == null }
        a.chat.addMember(g.id, "bob")
        until("added back") { Logic.isMember(b.store.groupJson(g.id), b.id) && b.store.isAttested(g.id, a.id) }

        a.chat.renameGroup(g.id, " Team 2 ")
        until("renamed") { b.store.groupJson(g.id)?.optString("name") == "Team 2" }
        b.chat.leaveGroup(g.id)
        assertNull(b.store.groupJson(g.id))
        until("left") { !Logic.isMember(a.store.groupJson(g.id), b.id) }
    }

    @Test fun keyChangeOfRecreatedPeerIsDetectedAndAccepted() = runBlocking {
        val a = account("alice")
        val keys = Keys.generate()
        val b = account("bob", keys)
        val conv = a.chat.openDm("bob").getOrThrow()
        b.stop(); running -= b
        // Same identity, new DH key: the server now hands out another key for bob.
        val fresh = Keys.generate()
        val b2 = account(null, keys.copy(dhPub = fresh.dhPub, dhPriv = fresh.dhPriv))
        until("bob back") { b2.net.isReady }
        val alert = async(start = CoroutineStart.UNDISPATCHED) { a.chat.notices.filterIsInstance<ChatNotice.Alert>().first() }
        a.chat.openDm("bob").getOrThrow()
        assertEquals("Clé de sécurité modifiée", withTimeout(5_000) { alert.await() }.title)
        assertNotNull(a.store.contact(b2.id)?.keyChange)

        a.chat.acceptKeyChange(b2.id)
        assertNull(a.store.contact(b2.id)?.keyChange)
        a.chat.sendText(conv.id, "nouvelle clé")
        until("received under the new key") { b2.msg(AppStore.convoId("dm", a.id), "nouvelle clé") != null }
    }

    @Test fun timerExpiresMessages() = runBlocking {
        val a = account("alice")
        // Bob's clock runs 29.5 s behind, so a 30 s timer leaves his copy half a second.
        val b = account("bob", now = { System.currentTimeMillis() - 29_500 })
        val conv = a.chat.openDm("bob").getOrThrow()
        a.chat.setTimer(conv.id, Timer("send", 30))
        a.chat.sendText(conv.id, "éphémère")
        assertTrue(a.msg(conv.id, "éphémère")!!.has("expiresAt"))
        val bc = AppStore.convoId("dm", a.id)
        until("received") { b.msg(bc, "éphémère") != null }
        Thread.sleep(1_000)
        b.chat.openConvo(bc)
        until("expired") { b.msg(bc, "éphémère") == null }
        assertNotNull(a.msg(conv.id, "éphémère"))
    }
}
