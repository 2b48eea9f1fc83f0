/*
 * Runs ChatEngine end to end between accounts. Each Account has its own storage directory,
 * KeystoreWrapper label, fresh key bundle, AppStore and SyrodexNet to a shared StubServer.
 * Delivery happens on other threads, so tests poll with until instead of awaiting. The now
 * parameter lets one account run on a shifted clock, and tearDown stops every account's engine and
 * socket before the server.
 */
package com.syrodex.app.core

import android.app.Application
import com.syrodex.app.contract.Timer
import com.syrodex.app.crypto.Keys
import com.syrodex.stubs.AndroidKeyStoreStub
import com.syrodex.stubs.StubServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

    /** An account on its own storage; its handle is registered with profile.set. */
    private fun account(handle: String, now: () -> Long = System::currentTimeMillis) = runBlocking {
        AndroidKeyStoreStub.install()
        // The label "k" plus the count of accounts so far gives each account a different
        // KeystoreWrapper label.
        SecureStore.install(SecureStorage(Files.createTempDirectory("chat").toFile(), KeystoreWrapper("k" + running.size)))
        val store = AppStore(RuntimeEnvironment.getApplication())
        store.init()
        store.installBundle(Keys.generate())
        val net = SyrodexNet(server.httpUrl, { store.session() })
        val a = Account(store, net, ChatEngine(store, net, DefaultCryptoFacade, null, now))
        running += a
        a.chat.start(); net.start()
        // The display name is the handle with its first letter upper-cased, so alice becomes
        // Alice.
        a.chat.setProfile(handle.replaceFirstChar { it.uppercase() }, handle)
        a
    }

    private fun until(what: String, ok: () -> Boolean) {
        // Polls every 50 ms and fails with the given message after 15 s.
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) { if (System.currentTimeMillis() > end) fail(what); Thread.sleep(50) }
    }

    private fun Account.msg(cid: String, text: String): JSONObject? = store.messagesJson(cid).firstOrNull { it.optString("text") == text }

    @Test fun readReceiptShortensTheSendersReadAfterExpiry() = runBlocking {
        val a = account("alice")
        val b = account("bob")
        // Opening a DM to one's own handle fails with ChatError code self.
        assertEquals("self", (a.chat.openDm("alice").exceptionOrNull() as ChatError).code)
        val conv = a.chat.openDm("bob").getOrThrow()
        // A read-after timer: the read receipt shortens the sender's fallback expiry.
        a.chat.setTimer(conv.id, Timer("read", 60))
        a.chat.sendText(conv.id, "salut")
        // Bob's conversation with Alice is keyed by Alice's user id.
        val bc = AppStore.convoId("dm", a.id)
        until("delivered") { a.msg(conv.id, "salut")?.optString("status") == "delivered" }
        // The expiry set once the message is delivered, used as the baseline for the read receipt.
        val fallback = a.msg(conv.id, "salut")!!.getLong("expiresAt")
        b.chat.openConvo(bc)
        // Bob opening the conversation sends the read receipt, which must bring Alice's expiresAt
        // below the baseline.
        until("read") { a.msg(conv.id, "salut")!!.getLong("expiresAt") < fallback }
        assertTrue(b.msg(bc, "salut")!!.has("expiresAt"))
    }

    @Test fun groupTextReachesMembersAndOnlyManagersAddOrSetTheTimer() = runBlocking {
        val a = account("alice")
        val b = account("bob")
        val g = a.chat.createGroup("group", "Team", listOf("bob")).getOrThrow()
        // Waits until Bob has both the group and its current key before the text is sent.
        until("group key reached bob") { b.store.groupJson(g.id) != null && b.store.currentGroupKey(g.id) != null }
        a.chat.sendText("g:${g.id}", "hello team")
        until("group text") { b.msg("g:${g.id}", "hello team") != null }
        // Bob is a member but not a manager, so both calls fail with forbidden.
        assertEquals("forbidden", (runCatching { b.chat.addMember(g.id, "alice") }.exceptionOrNull() as ChatError).code)
        assertEquals("forbidden", (runCatching { b.chat.setTimer("g:${g.id}", Timer.OFF) }.exceptionOrNull() as ChatError).code)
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
        // One second is more than the half second Bob's copy has left.
        Thread.sleep(1_000)
        b.chat.openConvo(bc)
        until("expired") { b.msg(bc, "éphémère") == null }
        // Alice's clock is not shifted, so her copy is still within its 30 s.
        assertNotNull(a.msg(conv.id, "éphémère"))
    }
}
