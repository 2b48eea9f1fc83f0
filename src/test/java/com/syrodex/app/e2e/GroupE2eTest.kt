package com.syrodex.app.e2e

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.app.contract.CallState
import com.syrodex.stubs.StartApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The group jobs through the app's screens, with two other accounts as members. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Host::class)
class GroupE2eTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun createRenameAddCallRemoveLeave() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.createAccount("Alice", "alice_grp")
        val bob = Peer("Bob", "bob_grp")
        val dave = Peer("Dave", "dave_grp")

        // Create a group with Bob.
        rule.tapIcon("Nouveau")
        rule.tap("Nouveau groupe")
        rule.type("Nom", "Les amis")
        rule.type("Membres (@pseudos)", "@bob_grp")
        rule.tap("Créer")
        rule.waitFor { bob.store.groups.value.any { it.name == "Les amis" } && AppContainer.store.groups.value.isNotEmpty() }
        val id = AppContainer.store.groups.value.single().id

        // Rename it from the group screen.
        rule.waitText("Message…")
        rule.onAllNodesWithText("Les amis")[0].performClick()
        rule.tapIcon("Renommer")
        rule.type("Nom", "Les copains")
        rule.tap("Renommer")
        rule.waitFor { bob.store.groups.value.any { it.id == id && it.name == "Les copains" } }

        // Add Dave.
        rule.type("pseudo", "dave_grp")
        rule.tap("Ajouter")
        rule.waitFor { dave.store.groups.value.any { it.id == id } }
        rule.waitFor { AppContainer.store.groups.value.single().members.size == 3 }

        // The owner names a member admin: Bob's copy of the group shows the new role.
        rule.tapIcon("Nommer administrateur")
        rule.toast("Administrateur nommé")
        rule.waitFor { bob.store.groups.value.single { it.id == id }.members.any { it.role == "admin" } }

        // A group call started from the group screen; Bob joins, both are connected.
        rule.tap("Audio")
        rule.waitFor({ bob.calls.state.value }) { bob.calls.state.value is CallState.Ringing }
        bob.calls.accept()
        rule.waitFor({ bob.calls.state.value }) { bob.calls.state.value is CallState.InCall }
        rule.waitFor({ AppContainer.calls?.state?.value }) { AppContainer.calls?.state?.value is CallState.InCall }
        // Alice hangs up: Bob's call goes on, and the group screen offers to join it again.
        rule.tapIcon("Raccrocher")
        rule.waitText("Appel de groupe en cours", substring = true)
        bob.calls.hangUp()
        rule.waitFor({ bob.calls.state.value }) { bob.calls.state.value !is CallState.InCall }

        // Remove a member.
        rule.tapIcon("Retirer du groupe")
        rule.tap("Retirer")
        rule.waitFor { AppContainer.store.groups.value.single().members.size == 2 }

        // Leave it.
        rule.tap("Quitter le groupe")
        rule.tap("Quitter")
        rule.waitFor { bob.store.groups.value.none { g -> g.id == id && g.members.any { it.id == AppContainer.store.session()!!.userId } } }
        rule.waitFor { AppContainer.store.conversations.value.none { it.groupId == id && !it.left } }
        bob.net.close(); dave.net.close()
    }
}
