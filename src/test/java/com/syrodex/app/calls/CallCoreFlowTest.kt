/*
 * Drives several CallCore instances through ringing, accept, decline, timeout, busy, group join,
 * ICE loss and a full group call. Each Side acts as both CallDeps and CallHooks for its own core.
 * Signals are direct onSignal calls into the other cores, so they are delivered only when the test
 * scheduler runs queued coroutines. Each test body runs inside calls, which gives every core one
 * TestCoroutineScheduler, dispatcher and scope, and fails the test if any coroutine threw.
 */
package com.syrodex.app.calls

import android.app.Application
import com.syrodex.app.contract.CallDeps
import com.syrodex.app.contract.CallState
import com.syrodex.app.contract.SignalCtx
import com.syrodex.app.contract.TurnCreds
import com.syrodex.stubs.StubRtcBackend
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Calls between CallCores joined by an in-test signalling bridge, on the media stand-in, in virtual
 * time. Under Robolectric: kotlinx.coroutines probes android.os.Build, which outside a sandbox
 * breaks the Robolectric tests run after it in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallCoreFlowTest {

    /** One account: its deps (signals go to the others' onSignal) and hooks. */
    private class Side(val id: String, val all: MutableMap<String, Side>) : CallDeps, CallHooks {
        /**
         * Assigned in calls right after the Side is built, before the test body can send anything
         * to it.
         */
        lateinit var core: CallCore
        val groups = mutableSetOf<String>()
        /**
         * Holds kind:id entries from missed, for example dm:a after a call from a goes unanswered
         * here.
         */
        val missed = ArrayList<String>()
        /**
         * Only the title is kept, which the tests compare with displayName output such as A for
         * caller a.
         */
        val rings = ArrayList<String>()
        val toasts = ArrayList<String>()
        var mediaOpen = false
        /** Signal types this side's network loses. */
        val lost = mutableSetOf<String>()

        override fun myId() = id
        override fun isContact(id: String) = true
        /**
         * Upper-cases the id, so caller a rings as A.
         */
        override fun displayName(id: String) = id.uppercase()
        override fun isMember(groupId: String) = groupId in groups
        override fun isAttested(groupId: String, id: String) = true
        override suspend fun sendDm(to: String, payload: JSONObject) {
            // Drops the DM when its t field is listed in lost, which simulates a network that
            // loses that signal type.
            if (payload.optString("t") in lost) return
            // The payload is copied through its string form, so the receiver works on its own
            // JSONObject and cannot change the sender's.
            all[to]?.core?.onSignal(id, JSONObject(payload.toString()), SignalCtx("dm", null, true))
        }
        override suspend fun sendGm(groupId: String, payload: JSONObject) {
            // Reaches every other side whose groups contains groupId; lost is not checked on this
            // path.
            all.values.filter { it !== this && groupId in it.groups }
                .forEach { it.core.onSignal(id, JSONObject(payload.toString()), SignalCtx("gm", groupId, true)) }
        }
        override suspend fun turnCreds() = TurnCreds(listOf("turn:localhost:3478"), "u", "p")
        override fun notify(title: String, body: String) {}
        override fun missed(kind: String, id: String) { missed += "$kind:$id" }

        override fun toast(text: String) { toasts += text }
        override fun ring(title: String, body: String, caller: String, video: Boolean) { rings += title }
        override fun stopRing() {}
        override fun ringback(on: Boolean) {}
        override fun endTone() {}
        /**
         * mediaOpen follows the opening and closing hooks, so tests can check that media was
         * released after hang-up or decline.
         */
        override fun mediaOpening(video: Boolean) { mediaOpen = true }
        override fun cameraOpening() {}
        override fun mediaClosed() { mediaOpen = false }
        override fun published(peers: Map<String, RtcPeer>, local: LocalMedia?, screen: ScreenMedia?) {}
        override fun log(msg: String) {}
    }

    private fun calls(vararg ids: String, body: TestCoroutineScheduler.(Map<String, Side>) -> Unit) {
        val testScheduler = TestCoroutineScheduler()
        val errors = ArrayList<Throwable>()
        // SupervisorJob stops one failing coroutine from cancelling the others, and the handler
        // collects its exception into errors for the check after the body.
        val scope = CoroutineScope(SupervisorJob() + StandardTestDispatcher(testScheduler) + CoroutineExceptionHandler { _, t -> errors += t })
        val all = LinkedHashMap<String, Side>()
        // Every core reads time from the scheduler, so advanceTimeBy moves its timers and clock
        // together.
        for (id in ids) all[id] = Side(id, all).also { it.core = CallCore(it, StubRtcBackend(), scope, it, clock = { testScheduler.currentTime }) }
        // The scope is cancelled even when the body throws, so no pending timer outlives the test.
        try { testScheduler.body(all) } finally { scope.cancel() }
        assertEquals(emptyList<Throwable>(), errors)
    }

    private val Side.state get() = core.state.value
    /**
     * Returns null unless the state is InCall, so a !! on it fails the test when the state is
     * wrong.
     */
    private fun Side.inCall() = state as? CallState.InCall

    @Test
    fun callRingsIsAcceptedConnectsMutesTogglesCameraAndHangsUpOnBothSides() = calls("a", "b") { s ->
        val a = s.getValue("a"); val b = s.getValue("b")
        a.core.startCall("b", video = false)
        // runCurrent runs the queued work and the signals it sends, without moving virtual time.
        runCurrent()
        assertEquals(CallState.Ringing("a", "audio", null), b.state)
        assertEquals(listOf("A"), b.rings)
        assertEquals("calling", a.core.view.value?.phase)

        b.core.accept()
        runCurrent()
        assertEquals(listOf("b"), a.inCall()!!.participants.filter { it.connected }.map { it.id })
        assertEquals(listOf("a"), b.inCall()!!.participants.filter { it.connected }.map { it.id })
        assertEquals("active", a.core.view.value!!.phase)
        assertTrue(a.core.view.value!!.startedAt > 0L)

        a.core.toggleMute()
        b.core.toggleCamera()
        // Runs the work scheduled within one virtual second; the mute, camera and speaking checks
        // below depend on it.
        advanceTimeBy(1_000)
        assertTrue(a.inCall()!!.muted)
        assertTrue(b.inCall()!!.participants.single().muted)
        assertTrue(b.inCall()!!.cameraOn)
        assertTrue(a.inCall()!!.participants.single().hasVideo)
        // Audio levels: the unmuted far end speaks, the muted self does not.
        assertEquals(setOf("b"), a.core.speaking.value.peers)
        assertFalse(a.core.speaking.value.me)
        assertTrue(b.core.speaking.value.me)

        a.core.hangUp()
        runCurrent()
        assertTrue(a.state is CallState.Ended && b.state is CallState.Ended)
        assertFalse(a.core.active || b.core.active || a.mediaOpen || b.mediaOpen)
        // Once ENDED_MS has passed, the Ended state goes back to Idle.
        advanceTimeBy(CallCore.ENDED_MS + 1)
        assertEquals(CallState.Idle, a.state)
        // An answered call leaves no missed row on the callee.
        assertEquals(emptyList<String>(), b.missed)
    }

    @Test
    fun declineEndsTheCallerWithDeclined() = calls("a", "b") { s ->
        val a = s.getValue("a"); val b = s.getValue("b")
        a.core.startCall("b", video = true)
        runCurrent()
        b.core.decline()
        runCurrent()
        assertEquals(CallState.Ended("declined"), a.state)
        assertTrue(b.state is CallState.Ended)
        assertFalse(a.mediaOpen)
    }

    @Test
    fun unansweredCallTimesOutAfter40sWithOneMissedCallRow() = calls("a", "b") { s ->
        val a = s.getValue("a"); val b = s.getValue("b")
        a.core.startCall("b", video = false)
        advanceTimeBy(39_000)
        assertTrue(b.state is CallState.Ringing)
        // 39,000 + 1,500 = 40,500 ms, which is past the 40 s limit that 39 s had not reached, so
        // both sides have ended.
        advanceTimeBy(1_500)
        assertEquals(CallState.Ended("timeout"), a.state)
        assertTrue(b.state is CallState.Ended)
        // Only the callee records the miss, and only once, as dm:a.
        assertEquals(listOf("dm:a"), b.missed)
    }

    @Test
    fun groupCallIsStartedRungJoinedAndThenJoinedFromTheBar() = calls("a", "b", "c") { s ->
        val a = s.getValue("a"); val b = s.getValue("b"); val c = s.getValue("c")
        // Every side joins g, so sendGm reaches b and c.
        s.values.forEach { it.groups += "g" }
        a.core.startGroupCall("g", video = false)
        runCurrent()
        assertEquals(CallState.Ringing("a", "audio", "g"), b.state)
        // b's ongoing-call entry for g carries the same callId as the caller's view.
        assertEquals(a.core.view.value!!.callId, b.core.ongoingGroupCalls.value["g"]?.callId)

        b.core.accept()
        // c declines, and the call between a and b still goes on.
        c.core.decline()
        runCurrent()
        assertEquals(listOf("b"), a.inCall()!!.participants.filter { it.connected }.map { it.id })
        assertEquals(listOf("a"), b.inCall()!!.participants.filter { it.connected }.map { it.id })

        // The third member joins from the group's bar: both present members offer to it.
        c.core.joinGroupCall("g")
        runCurrent()
        assertEquals(setOf("a", "b"), c.inCall()!!.participants.filter { it.connected }.map { it.id }.toSet())
        // a now lists both b and c as participants.
        assertEquals(setOf("b", "c"), a.inCall()!!.participants.map { it.id }.toSet())

        // Leaving members drop out; the group call goes on.
        c.core.hangUp()
        runCurrent()
        assertEquals(listOf("a"), b.inCall()!!.participants.map { it.id })
    }

    @Test
    fun busyCalleeRefusesASecondCallAndCallerCannotStartTwo() = calls("a", "b", "c") { s ->
        val a = s.getValue("a"); val b = s.getValue("b"); val c = s.getValue("c")
        a.core.startCall("b", video = false)
        runCurrent()
        b.core.accept()
        runCurrent()
        assertTrue(CallBusy.of(b.state, b.core.active))

        c.core.startCall("b", video = false)
        runCurrent()
        // c's attempt ends as busy, b keeps only a, and the refused call is recorded on b as
        // missed.
        assertEquals(CallState.Ended("busy"), c.state)
        assertEquals(listOf("a"), b.inCall()!!.participants.map { it.id })
        assertEquals(listOf("dm:c"), b.missed)

        // a is already in a call, so this second call does not change a's participants.
        a.core.startCall("c", video = false)
        runCurrent()
        assertEquals(listOf("b"), a.inCall()!!.participants.map { it.id })
        assertTrue(c.state is CallState.Ended)
        // An ended state with no active call does not count as busy.
        assertFalse(CallBusy.of(CallState.Ended("busy"), false))
    }

    @Test
    fun peerWithoutIceFor30sIsUnreachable() = calls("a", "b") { s ->
        val a = s.getValue("a"); val b = s.getValue("b")
        // Both sides drop call.ice. Only sendDm applies lost, so this test relies on ICE being
        // sent by DM.
        a.lost += "call.ice"; b.lost += "call.ice"
        a.core.startCall("b", video = false)
        runCurrent()
        b.core.accept()
        advanceTimeBy(29_000)
        assertEquals(CallState.Connecting, a.state)
        advanceTimeBy(1_500)
        // 29,000 + 1,500 = 30,500 ms without ICE ends the connection on both sides as unreachable.
        assertEquals(CallState.Ended("unreachable"), a.state)
        assertEquals(CallState.Ended("unreachable"), b.state)
    }

    @Test
    fun seventhMemberFindsTheGroupCallFull() = calls("a", "b", "c", "d", "e", "f", "g") { s ->
        s.values.forEach { it.groups += "grp" }
        s.getValue("a").core.startGroupCall("grp", video = false)
        runCurrent()
        // b through e accept one at a time, with runCurrent after each, so every join is settled
        // before the next one.
        s.values.drop(1).take(4).forEach { it.core.accept(); runCurrent() }
        s.getValue("g").core.decline()
        s.getValue("f").core.accept()
        runCurrent()
        // f, the sixth member, sees a to e connected.
        assertEquals(5, s.getValue("f").inCall()!!.participants.count { it.connected })
        s.getValue("g").core.joinGroupCall("grp")
        runCurrent()
        // g joins when a to f are already in the call and is refused as full; a still has five
        // participants.
        assertEquals(CallState.Ended("full"), s.getValue("g").state)
        assertEquals(5, s.getValue("a").inCall()!!.participants.size)
    }
}
