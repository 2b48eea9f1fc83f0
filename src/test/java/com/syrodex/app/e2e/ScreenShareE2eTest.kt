package com.syrodex.app.e2e

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.app.calls.CallService
import com.syrodex.app.contract.CallState
import com.syrodex.stubs.StartApp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Screen share in a 1:1 call: started and stopped from the call screen, seen by the other end. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Host::class)
class ScreenShareE2eTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun shareScreenInCall() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.createAccount("Alice", "alice_share")
        val bob = Peer("Bob", "bob_share")
        val bobState = { bob.calls.state.value }

        // The app calls Bob from the DM; Bob answers.
        rule.openDm("bob_share", "Bob")
        rule.tapIcon("Appel audio")
        rule.waitFor(bobState) { bobState() is CallState.Ringing }
        bob.calls.accept()
        rule.waitFor({ AppContainer.calls?.state?.value }) { AppContainer.calls?.state?.value is CallState.InCall }

        // Share from the call screen: the system consent is granted, Bob sees the app's screen.
        rule.tapIcon("Partager l’écran")
        val shadow = shadowOf(rule.activity)
        val asked = shadow.nextStartedActivityForResult
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent())
        val me = AppContainer.store.session()!!.userId
        rule.waitFor(bobState) { (bobState() as CallState.InCall).let { it.screenSharer == me && it.participants.single().sharing } }
        // The call service was declared again, for media projection, before the capture began.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val started = generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == CallService::class.java.name }
        assertTrue(started.any { it.getBooleanExtra("projection", false) })

        // Stop it from the screen, then hang up.
        rule.tapIcon("Arrêter le partage d’écran")
        rule.waitFor(bobState) { (bobState() as CallState.InCall).screenSharer == null }
        rule.tapIcon("Raccrocher")
        rule.waitFor(bobState) { bobState() !is CallState.InCall }
        bob.net.close()
    }
}
