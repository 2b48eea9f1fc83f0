/*
 * Robolectric tests of SyrodexRoot over PreviewBackend, driven through Compose semantics as a user
 * would drive it. The root reads process-wide state, UiSession.nav and CallOverlay, so each test
 * resets both first. Tests then wait for text to appear, tap nodes and push navigation through
 * nav. They cover boot with retry, opening each route and tab, storing the theme through the
 * backend, and a call moving between its screen and the bar.
 */
package com.syrodex.app.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.syrodex.app.contract.InitResult
import com.syrodex.app.ui.data.PreviewBackend
import com.syrodex.app.ui.data.ThemeMode
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.data.UiCall
import com.syrodex.app.ui.data.UiError
import com.syrodex.app.ui.theme.SyrodexTheme
import com.syrodex.app.ui.theme.ThemeStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The root over PreviewBackend: each phase, each screen it opens, and the call screen / call bar. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiRootTest {
    /**
     * The compose rule launches a ComponentActivity, which is why it is wrapped by
     * withComponentActivity below.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * A getter rather than a copy: each read goes to the shared UiSession.nav, the same instance
     * the root uses.
     */
    private val nav get() = UiSession.nav

    @Before
    fun fresh() {
        // Process-wide state the root reads.
        nav.reset()
        // Clears the minimized flag and the revealed call id that another test's call may have
        // left behind.
        CallOverlay.follow(null)
    }

    private fun root(backend: UiBackend) = compose.setContent { SyrodexTheme(darkTheme = false) { SyrodexRoot(backend) } }

    /**
     * Waits up to 5 s for any node with this text. Content loads from the backend asynchronously,
     * and counting all matches does not fail when a text appears more than once, as onNodeWithText
     * would.
     */
    private fun see(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithTextCount(text) > 0
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

    @Test
    fun bootChoosesWelcomeOrFailedWithRetry() {
        var fail = true
        // Delegates everything to PreviewBackend except boot, which throws a UiError while fail is
        // true; clearing fail before the retry tap lets the second boot return NoIdentity.
        val backend = object : UiBackend by PreviewBackend(seeded = false, initial = InitResult.NoIdentity) {
            override suspend fun boot(): InitResult = if (fail) throw UiError("offline", "Serveur injoignable") else InitResult.NoIdentity
        }
        root(backend)
        see("Démarrage impossible")
        compose.onNodeWithText("Serveur injoignable").assertExists()
        fail = false
        compose.onNodeWithText("Réessayer").performClick()
        // No identity: the welcome screen.
        see("Commencer")
    }

    @Test
    fun mainOpensEachScreen() {
        val backend = PreviewBackend()
        root(backend)
        see("Alice Martin")
        // The backend's toasts are shown.
        runBlocking { backend.addMember("g1", "zoe") }
        see("@zoe ajouté")
        compose.onNodeWithText("Alice Martin").performClick()
        see("Parfait")
        // The system back closes the conversation.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("Famille")
        // After the system back, no route is left on the stack and the chat list shows again.
        assertEquals(null, nav.top)
        // runOnIdle changes navigation on the UI thread once composition is idle, so the next wait
        // sees the new route.
        compose.runOnIdle { nav.open(Route.Contact(backend.bob.id)) }
        see("Contact")
        compose.runOnIdle { nav.open(Route.GroupInfo("g1")) }
        see("Quitter le groupe")
        compose.runOnIdle { nav.open(Route.NewConvo("group")) }
        see("Nouveau groupe")
        compose.runOnIdle { nav.showTab(Tab.SETTINGS) }
        see("Apparence")
        // The theme choice applies at once and is stored through the backend.
        compose.onNodeWithText("Sombre").performScrollTo().performClick()
        // ThemeStore.mode is shared state, so the wait polls it directly rather than the screen.
        compose.waitUntil(5_000) { ThemeStore.mode.value == ThemeMode.DARK }
        // The stored value is the lowercase name "dark".
        assertEquals("dark", runBlocking { backend.loadTheme() })
        compose.onNodeWithText("VPN").performClick()
        compose.waitForIdle()
        assertEquals(Tab.VPN, nav.tab)
        compose.onNodeWithText("Chat").performClick()
        see("Alice Martin")
    }

    @Test
    fun callScreenReducesToTheBarAndComesBack() {
        val backend = PreviewBackend()
        root(backend)
        see("Alice Martin")
        // Starting the call straight through the backend shows the call screen, so the hang-up
        // button must exist.
        compose.runOnIdle { backend.startCall(backend.alice.id, video = false) }
        compose.onNodeWithContentDescription("Raccrocher").assertExists()
        // The VPN tab hides while the call screen shows.
        compose.onNodeWithText("VPN").assertDoesNotExist()
        compose.onNodeWithContentDescription("Réduire l’appel et revenir au chat").performClick()
        see("Appel en cours · sonnerie…")
        compose.onNodeWithContentDescription("Raccrocher").assertDoesNotExist()
        // Tapping "Revenir" on the bar brings the call screen back, and its hang-up button ends
        // the call.
        compose.onNodeWithText("Revenir").performClick()
        compose.onNodeWithContentDescription("Raccrocher").performClick()
        compose.waitForIdle()
        // After hanging up, the backend's call flow is back to Idle and the bar is gone.
        assertEquals(UiCall.Idle, backend.call.value)
        compose.onNodeWithText("Appel en cours · sonnerie…").assertDoesNotExist()
    }
}
