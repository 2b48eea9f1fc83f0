/*
 * Robolectric tests of single screens and dialogs, each composed alone with its own PreviewBackend
 * and Nav given through LocalBackend and LocalNav rather than through the root. Tests type and tap
 * through semantics and then check the route pushed onto nav, or the value a suspended dialog call
 * returns. Dialog calls are started with async on a scope taken from the composition and finish
 * only when the test taps an entry. The last test drives the profile editor's cover slider through
 * its semantics action.
 */
package com.syrodex.app.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.syrodex.app.ui.common.BottomSheetItem
import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.KIcons
import com.syrodex.app.ui.common.LocalDialogs
import com.syrodex.app.profile.VideoTranscoder
import com.syrodex.app.ui.data.PreviewBackend
import com.syrodex.app.ui.profile.EditorSource
import com.syrodex.app.ui.profile.ProfileEditorDialog
import com.syrodex.app.ui.screens.ChatListScreen
import com.syrodex.app.ui.screens.NewConvoScreen
import com.syrodex.app.ui.theme.SyrodexTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The screens that run on their own over the app's PreviewBackend, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@OptIn(ExperimentalCoroutinesApi::class)
class UiScreensTest {
    /**
     * createComposeRule also hosts content in a ComponentActivity, hence the chain with
     * withComponentActivity.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh backend and an empty
     * Nav.
     */
    private val backend = PreviewBackend()
    private val nav = Nav()

    /**
     * Providing backend and nav as composition locals lets a screen run without SyrodexRoot and
     * lets the test read nav.top directly.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent {
        SyrodexTheme(darkTheme = false) {
            CompositionLocalProvider(LocalBackend provides backend, LocalNav provides nav, content = content)
        }
    }

    @Test
    fun chatListOpensRowsAndSearchResults() {
        show { ChatListScreen() }
        compose.onNodeWithText("Alice Martin").performClick()
        // A direct conversation's route id is "d:" followed by the contact's id.
        assertEquals(Route.Convo("d:${backend.alice.id}"), nav.top)
        // Popping the route returns to the list, so the search starts from the plain list.
        nav.back()
        // A search shows the matching entry; opening it clears the search.
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        compose.onNodeWithText("Conversations et contacts").assertExists()
        compose.onNodeWithText("Bob").performClick()
        assertEquals(Route.Convo("d:${backend.bob.id}"), nav.top)
        // The placeholder showing again means opening the result cleared the typed query.
        compose.onNode(hasText("Rechercher (@pseudo)")).assertExists()
    }

    @Test
    fun newMessageOpensTheContactsChat() {
        show { NewConvoScreen("dm") }
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        compose.onNodeWithText("Écrire").performClick()
        // Opening the chat completes asynchronously, so the test waits for a Convo route before
        // checking which one.
        compose.waitUntil(5_000) { nav.top is Route.Convo }
        assertEquals(Route.Convo("d:${backend.bob.id}"), nav.top)
    }

    @Test
    fun dialogSheetAndChoiceReturnTheTappedEntry() {
        val dialogs = Dialogs()
        lateinit var ui: CoroutineScope
        // The scope is taken from the composition, so the dialog calls below run on the UI
        // dispatcher next to dialogs.Host.
        compose.setContent {
            ui = rememberCoroutineScope()
            SyrodexTheme(darkTheme = true) { CompositionLocalProvider(LocalDialogs provides dialogs) { dialogs.Host() } }
        }
        var deleted = false
        // sheet suspends until an entry is tapped, so it runs in async and the test taps from
        // outside.
        val sheet = ui.async {
            dialogs.sheet("Photo", listOf(
                BottomSheetItem("Importer", KIcons.Plus) { dialogs.dismissSheet() },
                BottomSheetItem("Supprimer", KIcons.Trash, destructive = true) { deleted = true; dialogs.dismissSheet() },
            ))
        }
        compose.onNodeWithText("Supprimer").performClick()
        compose.waitUntil(5_000) { sheet.isCompleted }
        // The sheet returns the index of the tapped entry: "Supprimer" is the second, so 1, and
        // its own action also ran.
        assertEquals(1, sheet.getCompleted())
        assertTrue(deleted)
        val choice = ui.async {
            // choose returns the value of the tapped Choice, not its label; the message "Type" is
            // shown in the dialog.
            dialogs.choose("Nouveau", listOf(Dialogs.Choice("Groupe", "group"), Dialogs.Choice("Canal", "channel", selected = true)), message = "Type")
        }
        compose.onNodeWithText("Type").assertExists()
        compose.onNodeWithText("Canal").performClick()
        compose.waitUntil(5_000) { choice.isCompleted }
        assertEquals("channel", choice.getCompleted())
    }

    @Test
    fun videoEditorCoverSliderPicksTheCover() {
        val video = EditorSource.Video(Uri.parse("file:///clip.mp4"), VideoTranscoder.Probe(10_000, 640, 480, 0),
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        show { ProfileEditorDialog(video, onDone = {}, onCancel = {}) }
        // Start, length, cover: the third slider picks the cover inside the 5 s segment.
        val cover = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[2]
        cover.assertIsEnabled()
        // SetProgress receives 2000 and the label reads "2,0 s", so the slider works in
        // milliseconds and the label formats seconds with a decimal comma.
        cover.performSemanticsAction(SemanticsActions.SetProgress) { it(2_000f) }
        compose.onNodeWithText("Couverture : 2,0 s").assertExists()
    }
}
