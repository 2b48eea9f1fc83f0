package com.syrodex.app.calls

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.contract.CallDeps
import com.syrodex.app.contract.CallState
import com.syrodex.app.contract.SignalCtx
import com.syrodex.app.contract.TurnCreds
import com.syrodex.stubs.StubRtcBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Two CallEngines on the media stand-in, their signals bridged: ring notification, call, hang-up. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallEngineRoboTest {

    private class Deps(val id: String, val engines: Map<String, CallEngine>) : CallDeps {
        override fun myId() = id
        override fun isContact(id: String) = true
        override fun displayName(id: String) = id.uppercase()
        override fun isMember(groupId: String) = false
        override fun isAttested(groupId: String, id: String) = false
        override suspend fun sendDm(to: String, payload: JSONObject) =
            engines.getValue(to).onSignal(id, JSONObject(payload.toString()), SignalCtx("dm", null, true))
        override suspend fun sendGm(groupId: String, payload: JSONObject) {}
        override suspend fun turnCreds() = TurnCreds(listOf("turn:localhost:3478"), "u", "p")
        override fun notify(title: String, body: String) {}
        override fun missed(kind: String, id: String) {}
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun engineRingsWithFullScreenIntentConnectsAndHangsUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val engines = HashMap<String, CallEngine>()
        engines["a"] = CallEngine(app, Deps("a", engines), StubRtcBackend())
        engines["b"] = CallEngine(app, Deps("b", engines), StubRtcBackend())
        val a = engines.getValue("a"); val b = engines.getValue("b")

        a.startCall("b", video = false)
        until("ringing") { b.state.value is CallState.Ringing }
        until("ring notification") { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        val ring = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(CallNotifier.ACTION_SHOW, shadowOf(ring.fullScreenIntent).savedIntent.action)

        b.accept()
        until("connected") { a.state.value is CallState.InCall && b.state.value is CallState.InCall }
        assertTrue(a.active && b.active)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        b.hangUp()
        until("ended") { a.state.value is CallState.Ended && b.state.value is CallState.Ended }
        assertTrue(!a.active && !b.active)
    }
}
