package com.syrodex.app.e2e

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.stubs.StartApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The group jobs through the app's screens, with two other accounts as members. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Host::class)
class GroupE2eTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun createRenameAddRemoveLeave() {
        rule.type("Pseudo", "Alice")
        rule.type("Handle", "alice_grp")
        rule.tap("Commencer")
        rule.waitText("Aucune conversation")
        val bob = Peer("Bob", "bob_grp")
        val dave = Peer("Dave", "dave_grp")

        // Create a group with Bob.
        rule.tapIcon("Nouveau")
        rule.tap("Nouveau groupe")
        rule.type("Nom", "Les amis")
        rule.type("Membres (@pseudos)", "@bob_grp")
        rule.tap("Créer")
        rule.waitFor { bob.store.groups.value.any { it.name == "Les amis" } }
        val id = AppContainer.store.groups.value.single().id

        // Rename it from the group screen.
        rule.waitText("Message…")
        rule.onAllNodesWithText("Les amis")[0].performClick()
        rule.tapIcon("Renommer")
        rule.type("Nom", "Les copains")
        rule.tap("Renommer")
        rule.waitFor { bob.store.groups.value.any { it.id == id && it.name == "Les copains" } }

        // Add Dave, then remove a member.
        rule.type("pseudo", "dave_grp")
        rule.tap("Ajouter")
        rule.waitFor { dave.store.groups.value.any { it.id == id } }
        rule.waitFor { AppContainer.store.groups.value.single().members.size == 3 }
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
