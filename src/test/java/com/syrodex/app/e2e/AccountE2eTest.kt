package com.syrodex.app.e2e

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.app.contract.NetState
import com.syrodex.app.core.SecureStore
import com.syrodex.app.ui.data.ContainerBackend
import com.syrodex.app.ui.data.ThemeMode
import com.syrodex.app.ui.theme.ThemeStore
import com.syrodex.stubs.StartApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account and settings jobs, from the app's start through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Host::class)
class AccountE2eTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun createSettingsExportDeleteImport() {
        // Create account: Welcome → name + handle → the chat list.
        rule.waitText("Bienvenue sur Syrodex")
        rule.type("Pseudo", "Alice")
        rule.type("Handle", "alice_e2e")
        rule.tap("Commencer")
        rule.waitText("Aucune conversation")
        assertEquals("alice_e2e", AppContainer.store.me.value?.handle)
        assertTrue(AppContainer.isSessionStarted)

        // Profile name.
        rule.tap("Réglages")
        rule.type("Nom affiché", "Alice Liddell")
        rule.tap("Enregistrer")
        rule.toast("Profil enregistré")
        assertEquals("Alice Liddell", AppContainer.store.me.value?.displayName)

        // Theme.
        rule.tap("Sombre")
        rule.waitFor { ThemeStore.mode.value == ThemeMode.DARK }
        rule.waitFor { runBlocking { SecureStore.get("theme") } == "dark" }

        // Default timer for new private conversations.
        rule.tap("Conversations privées")
        rule.tap("Désactivé")
        rule.toast("Réglage enregistré — il s’appliquera aux nouvelles conversations")
        assertEquals("off", AppContainer.store.defaultTimer("dm").mode)

        // Start on boot and message sound.
        rule.toggle("Démarrer avec le téléphone")
        rule.waitFor { AppContainer.startOnBoot() }
        val sound = ContainerBackend.get(rule.activity).messageSound.value
        rule.toggle("Son des nouveaux messages")
        rule.waitFor { runBlocking { SecureStore.get("msgSound") } == if (sound) "0" else "1" }

        // Licences.
        rule.tap("Licences")
        rule.waitText("Composants tiers", substring = true)
        rule.tap("OK")

        // Server URL: a plain-http remote host is refused, the stand-in's own URL (normalised) is kept.
        val running = AppContainer.serverUrl
        rule.type("URL du serveur", "http://example.org")
        rule.tap("Appliquer")
        rule.toast("URL invalide", substring = true)
        assertEquals(running, AppContainer.serverUrl)
        rule.type("URL du serveur", running.replace("localhost", "127.0.0.1") + "/")
        rule.tap("Appliquer")
        rule.tap("Changer et redémarrer")
        rule.waitFor { AppContainer.serverUrl == running.replace("localhost", "127.0.0.1") }
        rule.waitFor({ "session ${AppContainer.isSessionStarted}, net ${AppContainer.net.state.value}" }) { AppContainer.isSessionStarted && AppContainer.net.state.value == NetState.Online }

        // Reset local data (a caller's job, UiBackend.resetLocalData): the default timers go back,
        // the identity stays and the session comes back.
        val userId = AppContainer.store.session()!!.userId
        CoroutineScope(Dispatchers.Main).launch { ContainerBackend.get(rule.activity).resetLocalData() }
        rule.waitFor { AppContainer.store.defaultTimer("dm").mode != "off" }
        rule.waitFor { AppContainer.isSessionStarted && AppContainer.net.state.value == NetState.Online }
        assertEquals(listOf(userId, "alice_e2e"), listOf(AppContainer.store.session()?.userId, AppContainer.store.me.value?.handle))

        // Export: passphrase twice, the token lands on the clipboard.
        rule.tap("Réglages")
        rule.tap("Exporter mon compte")
        rule.type("Phrase secrète", "correct horse")
        rule.tap("Générer le token")
        rule.type("Phrase secrète (encore)", "correct horse")
        rule.tap("Continuer")
        rule.tap("Copier")
        rule.toast("Token copié")
        val token = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

        // Import (Settings): the exported token and its passphrase replace the account with itself.
        val me = AppContainer.store.session()!!.userId
        rule.tap("Importer un compte")
        rule.tap("Importer")
        rule.type("Token", token)
        rule.type("Phrase secrète", "correct horse")
        rule.tap("Remplacer")
        rule.tap("Remplacer")
        rule.toast("Compte importé, redémarrage…")
        rule.waitFor { AppContainer.isSessionStarted && AppContainer.store.me.value?.handle == "alice_e2e" }
        assertEquals(me, AppContainer.store.session()?.userId)

        // Clear history, through the flow's dialog.
        rule.tap("Effacer l’historique")
        rule.waitText("Les conversations et contacts sont conservés.", substring = true)
        rule.tap("Effacer")
        rule.toast("Historique effacé")

        // Delete account, confirmed by typing SUPPRIMER: back to Welcome, no identity left.
        rule.tap("Supprimer le compte de cet appareil")
        rule.tap("Supprimer")
        rule.type("SUPPRIMER", "SUPPRIMER")
        rule.tap("Supprimer")
        rule.toast("Compte supprimé")
        rule.waitText("Bienvenue sur Syrodex")
        assertFalse(AppContainer.hasIdentity())
        assertNull(AppContainer.store.session())

        // Import (Welcome): the exported token and its passphrase bring the account back.
        rule.tap("J’ai déjà un compte (importer un token)")
        rule.type("Token", token)
        rule.type("Phrase secrète", "correct horse")
        rule.tap("Remplacer")
        rule.toast("Compte importé, redémarrage…")
        rule.waitFor { AppContainer.isSessionStarted && AppContainer.store.me.value?.handle == "alice_e2e" }
        assertEquals(me, AppContainer.store.session()?.userId)
        rule.waitText("Aucune conversation")
    }
}
