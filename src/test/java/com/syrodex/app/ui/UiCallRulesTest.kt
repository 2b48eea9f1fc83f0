/*
 * Unit tests for the pure rules behind the root: which boot screen shows, when the VPN tab shows,
 * and how a call maps to a bar or a screen. CallMapping.toUi turns a CallState plus a CallView
 * into a UiCall. CallBar and VpnTabVisibility decide what shows for that UiCall. CallOverlay is
 * shared process-wide state: follow, minimize, restore and beforeStart move its minimized flag and
 * its revealed call id, and toUi reads that id back as its third argument.
 */
package com.syrodex.app.ui

import com.syrodex.app.contract.CallParticipant
import com.syrodex.app.contract.CallState
import com.syrodex.app.contract.CallView
import com.syrodex.app.contract.InitResult
import com.syrodex.app.ui.data.CallMapping
import com.syrodex.app.ui.data.CallPhase
import com.syrodex.app.ui.data.UiCall
import com.syrodex.app.ui.logic.BootRules
import com.syrodex.app.ui.logic.CallBar
import com.syrodex.app.ui.logic.VpnTabVisibility
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind the root: phase choice, VPN tab visibility, call bar / call screen and the overlay. */
class UiCallRulesTest {
    /**
     * Builds a CallView with the fixed call id c1 and one participant p1 whose stateText is
     * "Reconnexion…"; only unknown, ringing, phase and peer vary between cases.
     */
    private fun view(unknown: Boolean, ringing: Boolean, phase: String = "ringing", peer: String? = "p1") = CallView(
        callId = "c1", title = "Inconnu", status = "Appel · +33 6", media = "audio", group = null, peerId = peer,
        unknown = unknown, ringing = ringing, phase = phase, muted = false, cameraOn = false,
        cameraToggleEnabled = true, sharing = false, sharePending = false,
        participants = listOf(CallParticipant("p1", "Bob", true, false, false, stateText = "Reconnexion…")),
        spotlight = null, startedAt = 0L, localVideo = false,
    )

    @Test
    fun phaseChoiceAndVpnTab() {
        // The welcome screen shows with no identity even if the handle is known, and with a ready
        // identity that has no handle; only Ready with a known handle skips it.
        assertTrue(BootRules.welcome(InitResult.NoIdentity, handleKnown = true))
        assertTrue(BootRules.welcome(InitResult.Ready, handleKnown = false))
        assertFalse(BootRules.welcome(InitResult.Ready, handleKnown = true))
        val live = UiCall.Live("Bob", CallPhase.ACTIVE, false, false, emptyList(), 0L, false, false, false)
        // A live call whose screen is open hides the VPN tab, and minimizing the call brings the
        // tab back; with stacked true the tab stays hidden even with no call.
        assertFalse(VpnTabVisibility.visible(live, callMinimized = false, stacked = false))
        assertTrue(VpnTabVisibility.visible(live, callMinimized = true, stacked = false))
        assertFalse(VpnTabVisibility.visible(UiCall.Idle, callMinimized = false, stacked = true))
    }

    @Test
    fun unknownCallerIsParkedUntilRevealed() = runBlocking {
        // An unknown caller ringing while not revealed maps to a parked call: bar, no screen.
        val parked = CallMapping.toUi(CallState.Ringing("p1", "audio", null), view(unknown = true, ringing = true)) as UiCall.Ringing
        assertTrue(parked.parked)
        assertFalse(parked.accepting)
        // An unknown caller's id is not exposed as peerUserId, so nothing can act on that user
        // before the call is revealed.
        assertNull(parked.peerUserId)
        assertTrue(CallBar.shown(parked, minimized = false))
        assertFalse(CallBar.showScreen(parked, minimized = false))
        assertEquals(CallBar.UNKNOWN_TEXT, CallBar.text(parked, 0L))

        // Following a parked call sets minimized to true, so the bar shows instead of the screen.
        CallOverlay.follow(parked)
        assertTrue(CallOverlay.minimized.value)
        // A tap on the bar reveals this call; the mapping then shows it on screen.
        CallOverlay.restore()
        assertFalse(CallOverlay.minimized.value)
        // restore records the followed call's id, c1, as revealed; toUi takes that id as its third
        // argument and stops parking the call.
        val revealed = CallOverlay.revealed.first()
        assertEquals("c1", revealed)
        val shown = CallMapping.toUi(CallState.Ringing("p1", "audio", null), view(true, true), revealed) as UiCall.Ringing
        assertFalse(shown.parked)
        assertTrue(CallBar.showScreen(shown, minimized = false))
        // The call over: the reveal is forgotten.
        CallOverlay.follow(null)
        assertNull(CallOverlay.revealed.first())
    }

    @Test
    fun liveCallFieldsAndMinimizedBar() {
        // A known caller whose view is not ringing can be accepted at once and keeps its peer id.
        val known = CallMapping.toUi(CallState.Ringing("p1", "audio", null), view(unknown = false, ringing = false)) as UiCall.Ringing
        assertTrue(known.accepting)
        assertEquals("p1", known.peerUserId)

        // Connecting maps to Live; an unknown peer moves to unknownPeer, so peerUserId stays null.
        val live = CallMapping.toUi(CallState.Connecting, view(unknown = true, ringing = false, phase = "active")) as UiCall.Live
        assertEquals("p1", live.unknownPeer)
        assertNull(live.peerUserId)
        // The single participant from view, with stateText "Reconnexion…", comes out marked as
        // reconnecting.
        assertTrue(live.peers.single().reconnecting)

        // CallOverlay is a shared object, so this case starts by following its own call before
        // minimizing it.
        CallOverlay.follow(live)
        CallOverlay.minimize()
        assertTrue(CallBar.shown(live, CallOverlay.minimized.value))
        assertFalse(CallBar.showScreen(live, CallOverlay.minimized.value))
        // A live call keeps the user's reduction; a new start brings the screen back.
        CallOverlay.follow(live)
        assertTrue(CallOverlay.minimized.value)
        CallOverlay.beforeStart(live)
        assertFalse(CallOverlay.minimized.value)
    }
}
