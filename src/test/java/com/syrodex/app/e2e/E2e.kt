package com.syrodex.app.e2e

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.robolectric.Shadows.shadowOf

/** What the e2e tests do on screen, the way a user does it. */
internal const val WAIT = 20_000L

/**
 * Waits for [what], running the main looper's queue before each check: a coroutine resumed on Main
 * from another thread after the last idle would otherwise wait there until the timeout.
 */
private fun ComposeTestRule.until(what: () -> Boolean) =
    waitUntil(WAIT) { shadowOf(Looper.getMainLooper()).idle(); what() }

internal fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = try {
    until { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown; the screen shows: " + screenTexts(), e)
}

/** A toast's text shows, then goes. */
internal fun ComposeTestRule.toast(text: String, substring: Boolean = false) {
    waitText(text, substring)
    until { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
}

internal fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }

private fun texts(n: SemanticsNode): List<String> =
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap { texts(it) }

internal fun ComposeTestRule.waitGone(text: String) =
    until { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

internal fun ComposeTestRule.waitFor(state: () -> Any? = { null }, what: () -> Boolean) = try {
    until(what)
} catch (e: ComposeTimeoutException) {
    throw AssertionError("condition not met (${state()}); the screen shows: " + screenTexts(), e)
}

/** Taps the last node showing [text] (a dialog's button lies over the screen's). */
internal fun ComposeTestRule.tap(text: String) {
    waitText(text)
    onAllNodesWithText(text).run { get(fetchSemanticsNodes().size - 1) }.scrolled().performClick()
    waitForIdle()
}

internal fun ComposeTestRule.tapIcon(description: String) {
    until { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription(description)[0].scrolled().performClick()
    waitForIdle()
}

/** Flips the switch on the row labelled [label]. */
internal fun ComposeTestRule.toggle(label: String) {
    waitText(label)
    onAllNodesWithText(label)[0].scrolled()
    val row = onAllNodesWithText(label)[0].fetchSemanticsNode().boundsInRoot
    val switches = onAllNodes(isToggleable())
    val i = switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
    switches[i].performClick()
    waitForIdle()
}

/** Types into the last text field labelled [label], replacing what it holds. */
internal fun ComposeTestRule.type(label: String, text: String) {
    until { onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    val field = onAllNodes(hasSetTextAction() and hasText(label, substring = true)).run { get(fetchSemanticsNodes().size - 1) }
    field.scrolled().performTextClearance()
    field.performTextInput(text)
    waitForIdle()
}

private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

/** Creates the app's account through the Welcome screen (name + handle) and waits for the chat list. */
internal fun ComposeTestRule.createAccount(name: String, handle: String) {
    type("Pseudo", name)
    type("Handle", handle)
    tap("Commencer")
    waitText("Aucune conversation")
}

/** Finds [handle] from the chat-list search and opens the DM with the user listed as [name]. */
internal fun ComposeTestRule.openDm(handle: String, name: String) {
    type("Rechercher (@pseudo)", "@$handle")
    tap(name)
    waitText("Message…")
}
