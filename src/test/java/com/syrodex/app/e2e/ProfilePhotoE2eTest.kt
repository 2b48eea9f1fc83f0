package com.syrodex.app.e2e

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.AppContainer
import com.syrodex.app.MainActivity
import com.syrodex.app.profile.MediaCheck
import com.syrodex.app.profile.ProfilePhotos
import com.syrodex.app.profile.ProfileSandboxTest
import com.syrodex.app.profile.sandbox.MediaSanitizerService
import com.syrodex.app.ui.profile.AvatarStills
import com.syrodex.stubs.FdParcelShadow
import com.syrodex.stubs.FifoPipeShadow
import com.syrodex.stubs.StartApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The profile photo job through the app's screens: Bob's photo shows as his avatar, the app's own
 *  photo is picked, cropped and sent to Bob, then removed there too. The sanitizer service runs
 *  in-process over the FIFO shadows, as in ProfileSandboxTest. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.Host::class, shadows = [FifoPipeShadow::class, FdParcelShadow::class])
class ProfilePhotoE2eTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun setShowAndRemoveProfilePhoto() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent(app, MediaSanitizerService::class.java)
        val binder = Robolectric.buildService(MediaSanitizerService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaSanitizerService::class.java), binder)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        // Bob starts first, so the app's session is the one whose photos show.
        val bob = Peer("Bob", "bob_photo")
        val bobId = bob.store.session()!!.userId
        runBlocking { bob.chat.profile.changeMine("photo", ProfileSandboxTest.jpeg(320, 320, 85), null) }
        rule.createAccount("Alice", "alice_photo")
        val me = AppContainer.store.session()!!.userId

        // A first message to Bob: his photo comes back in answer and shows as his avatar.
        rule.openDm("bob_photo", "Bob")
        rule.type("Message…", "Bonjour")
        rule.tapIcon("Envoyer")
        rule.waitFor({ ProfilePhotos.avatars.value }) {
            ProfilePhotos.avatars.value[bobId]?.let { AvatarStills.peek("$bobId:${it.sha}") } != null
        }

        // Settings → photo → import: the picker answers with a picture, the crop editor confirms.
        rule.tapIcon("Retour")
        rule.tap("Réglages")
        rule.tapIcon("Changer la photo de profil")
        rule.tap("Importer une photo/vidéo")
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(ProfileSandboxTest.jpeg(900, 600, 90)) }
        val activity = shadowOf(rule.activity)
        rule.runOnUiThread {
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        rule.tap("OK")
        rule.toast("Photo de profil mise à jour")
        // Bob keeps the sanitizer's 320×320 re-encode under the app's sha.
        val sha = ProfilePhotos.avatars.value[me]!!.sha
        val bobPhotos = bob.chat.profile.deps!!.store
        rule.waitFor({ runBlocking { bobPhotos.user(me) } }) { runBlocking { bobPhotos.user(me) }?.sha == sha }
        assertEquals(MediaCheck.JpegInfo(320, 320), MediaCheck.jpegInfo(runBlocking { bobPhotos.readJpeg(me) }!!))

        // Delete: gone here and at Bob's.
        rule.tapIcon("Changer la photo de profil")
        rule.tap("Supprimer")
        rule.toast("Photo supprimée")
        rule.waitFor { runBlocking { bobPhotos.user(me) } == null }
        assertEquals(null, ProfilePhotos.avatars.value[me])
        bob.stop()
    }
}
