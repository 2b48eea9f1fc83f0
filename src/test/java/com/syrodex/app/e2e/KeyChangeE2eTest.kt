package com.syrodex.app.e2e

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.app.core.AppStore
import com.syrodex.app.crypto.Keys
import com.syrodex.stubs.StartApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A contact comes back with a new key: the warning shows in the conversation and the key is accepted on the contact screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Host::class)
class KeyChangeE2eTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun keyChangeIsShownAndAccepted() {
        rule.createAccount("Alice", "alice_key")
        val keys = Keys.generate()
        val bob = Peer("Bob", "bob_key", keys)
        rule.openDm("bob_key", "Bob")

        // Same identity, new DH key: the server now hands out another key for Bob.
        bob.stop()
        val fresh = Keys.generate()
        val bob2 = Peer("Bob", null, keys.copy(dhPub = fresh.dhPub, dhPriv = fresh.dhPriv), tag = "bob2")
        rule.waitFor { bob2.net.isReady }
        // Writing to @bob_key again looks his key up.
        rule.tapIcon("Retour")
        rule.tapIcon("Nouveau")
        rule.tap("Nouveau message")
        rule.type("@pseudo du contact", "bob_key")
        rule.tap("Écrire")
        rule.tap("Vérifier")
        rule.tap("Accepter")
        rule.tap("Accepter")
        rule.waitFor { AppContainer.store.contact(bob2.store.session()!!.userId)?.keyChange == null }

        // Messages go out under the new key.
        rule.tapIcon("Retour")
        rule.type("Message…", "nouvelle clé")
        rule.tapIcon("Envoyer")
        val me = AppContainer.store.session()!!.userId
        rule.waitFor { bob2.store.messagesJson(AppStore.convoId("dm", me)).any { it.optString("text") == "nouvelle clé" } }
        bob2.stop()
    }
}
