package com.syrodex.app.e2e

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.app.calls.CallNotifier
import com.syrodex.app.contract.CallState
import com.syrodex.app.core.sendText
import com.syrodex.app.crypto.Keys
import com.syrodex.app.ui.notify.UiNotifier
import com.syrodex.stubs.StartApp
import com.syrodex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat and call jobs between the app (through its screens) and a second account on the same server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Host::class)
class ChatE2eTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun findSendReceiveAndCall() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.createAccount("Alice", "alice_chat")
        val bobKeys = Keys.generate()
        val bob = Peer("Bob", "bob_chat", bobKeys)

        // Find a user by @handle and open a DM with them.
        rule.openDm("bob_chat", "Bob")

        // Send a text: Bob receives it and the delivered receipt comes back.
        rule.type("Message…", "Bonjour Bob")
        rule.tapIcon("Envoyer")
        rule.waitFor { bob.store.conversations.value.any { it.lastText == "Bonjour Bob" } }
        rule.waitText("✓✓")

        // Bob answers: the text shows in the open conversation.
        val convo = bob.store.conversations.value.first { it.lastText == "Bonjour Bob" }
        runBlocking { bob.chat.sendText(convo.id, "Salut Alice") }
        rule.waitText("Salut Alice")

        // In the background, Bob's next message posts a notification, with the sound by the rule;
        // back in the foreground, it is cleared.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        runBlocking { bob.chat.sendText(convo.id, "Tu dors ?") }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        rule.waitFor { posted.allNotifications.isNotEmpty() }
        val n = posted.allNotifications.single()
        assertEquals(listOf(UiNotifier.CHANNEL_MESSAGES, "Nouveau message de Bob"), listOf(n.channelId, n.extras.getString(Notification.EXTRA_TEXT)))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitText("Tu dors ?")
        rule.waitFor { posted.allNotifications.isEmpty() }

        // Disappearing messages: the conversation's timer is turned off.
        val mine = AppContainer.store.conversations.value.single { it.peerId == bob.store.session()!!.userId }
        rule.tapIcon("Messages éphémères")
        rule.tap("Désactivé")
        rule.waitFor { AppContainer.store.conversations.value.single { it.id == mine.id }.timer.mode == "off" }

        // Delete for everyone: the text goes from Bob's side too.
        rule.onAllNodesWithText("Bonjour Bob")[0].performTouchInput { longClick() }
        rule.tap("Supprimer pour tout le monde")
        rule.tap("Supprimer")
        rule.waitFor { bob.store.messages(convo.id).value.none { it.text == "Bonjour Bob" } }
        rule.waitGone("Bonjour Bob")

        // The server comes back empty while Bob is away: the send is refused and marked failed.
        bob.stop()
        val old = StartApp.server.also { it.stop() }
        StartApp.server = StubServer(old.port, old.tlsPort).start()
        rule.waitFor { AppContainer.net.isReady }
        rule.type("Message…", "Tu es là ?")
        rule.tapIcon("Envoyer")
        rule.waitText("!")
        // Bob is back: the message is retried from its menu and reaches him.
        val bob2 = Peer("Bob", "bob_chat", bobKeys, tag = "bob2")
        rule.waitFor { bob2.net.isReady }
        rule.onAllNodesWithText("Tu es là ?")[0].performTouchInput { longClick() }
        rule.tap("Réessayer")
        rule.waitFor { bob2.store.messages(convo.id).value.any { it.text == "Tu es là ?" } }
        // Delete for me: gone here only.
        rule.onAllNodesWithText("Tu es là ?")[0].performTouchInput { longClick() }
        rule.tap("Supprimer pour moi")
        rule.waitGone("Tu es là ?")
        assertEquals(true, bob2.store.messages(convo.id).value.any { it.text == "Tu es là ?" })

        // A 1:1 call: Bob calls, the app rings (a notification whose full-screen intent shows the
        // call), it is answered, muted and hung up on screen.
        val me = AppContainer.store.session()!!.userId
        bob2.calls.startCall(me, video = false)
        rule.waitFor { posted.allNotifications.any { it.fullScreenIntent != null } }
        assertEquals(CallNotifier.ACTION_SHOW, shadowOf(posted.allNotifications.single { it.fullScreenIntent != null }.fullScreenIntent).savedIntent.action)
        rule.tapIcon("Répondre")
        rule.waitFor({ bob2.calls.state.value }) { bob2.calls.state.value is CallState.InCall }
        rule.tapIcon("Couper le micro")
        rule.waitFor({ bob2.calls.state.value }) { (bob2.calls.state.value as CallState.InCall).participants.single().muted }
        rule.tapIcon("Rétablir le micro")
        rule.tapIcon("Raccrocher")
        rule.waitFor({ bob2.calls.state.value }) { bob2.calls.state.value is CallState.Ended || bob2.calls.state.value is CallState.Idle }
        assertEquals(false, AppContainer.callInProgress())

        // Delete the conversation for both, from the contact screen.
        rule.onAllNodesWithText("Bob")[0].performClick()
        rule.tap("Supprimer la conversation")
        rule.tap("Pour moi et mon contact")
        rule.tap("Supprimer")
        rule.toast("Conversation supprimée")
        rule.waitFor { bob2.store.conversations.value.none { it.id == convo.id && it.lastText != null } && bob2.store.messages(convo.id).value.isEmpty() }
        assertEquals(false, AppContainer.store.conversations.value.any { it.id == mine.id && it.lastText != null })
        bob2.net.close()
    }
}
