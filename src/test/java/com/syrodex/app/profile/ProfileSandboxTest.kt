/*
 * Binds the media sanitizer service in-process before each test, then drives the profile
 * re-encoder and the editor's image loader with JPEGs drawn on the fly. bindService registers the
 * service's binder for its component and makes bindService call onServiceConnected at once, so
 * MediaSandbox.profileMedia and LocalImages reach that binder without a second process. The
 * companion jpeg helper makes every input here and is shared with other test classes.
 */
package com.syrodex.app.profile

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.profile.sandbox.LocalImages
import com.syrodex.app.profile.sandbox.MediaSandbox
import com.syrodex.app.profile.sandbox.MediaSanitizerService
import com.syrodex.stubs.FdParcelShadow
import com.syrodex.stubs.FifoPipeShadow
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The media sanitizer service bound as the app binds it (BinderSanitizer → MediaSanitizerService →
 *  ImageSanitizer → AndroidImageCodec), on real JPEGs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// SyrodexApp joins the build with AppContainer; the FIFO shadows stand in for the kernel pipes that
// carry the bytes to the sanitizer service.
@Config(application = Application::class, shadows = [FifoPipeShadow::class, FdParcelShadow::class])
class ProfileSandboxTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test; the binder must be registered before any code under test binds. The
     * first shadow call answers a bindService for this component with this binder, and the second
     * runs the connection callback inside bindService itself instead of later on the looper.
     */
    @Before fun bindService() {
        val intent = Intent(app, MediaSanitizerService::class.java)
        // buildService runs the service's onCreate, and onBind hands back the binder a real
        // binding would receive.
        val binder = Robolectric.buildService(MediaSanitizerService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaSanitizerService::class.java), binder)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    /**
     * The output must be 320×320 whatever the source shape, here 640×480, stay within the byte
     * limit passed in, and differ from the input bytes, which shows it was re-encoded and not
     * passed through.
     */
    @Test fun receivedPhotoIsReencodedTo320WithinCap() {
        val media = MediaSandbox.profileMedia(app)
        val jpeg = jpeg(640, 480, 90)
        // Precondition: the source itself fits the 61440 limit, so a refusal here could not come
        // from the size check.
        assertTrue(jpeg.size <= 61440)
        val out = media.reencodeJpeg(jpeg, 640, 480, 61440)
        assertNotNull(out)
        assertEquals(MediaCheck.JpegInfo(320, 320), MediaCheck.jpegInfo(out!!))
        assertTrue(out.size <= 61440 && !out.contentEquals(jpeg))
        // The poster cap holds too; an input over the cap or not a JPEG is refused.
        assertTrue(media.reencodeJpeg(jpeg(400, 400, 70), 400, 400, 40960)!!.size <= 40960)
        // 70,000 bytes is over 61440, so null is expected; the declared 0×0 size is passed as it
        // stands.
        assertNull(media.reencodeJpeg(ByteArray(70_000) { 1 }, 0, 0, 61440))
        // This input fits the cap but is not a JPEG, so it is refused too.
        assertNull(media.reencodeJpeg("not a jpeg at all".toByteArray(), 0, 0, 61440))
    }

    /**
     * A 3000×1000 pick must load with its width brought down to 2048 and a height no greater than
     * 2048; 500 bytes of sevens must come back as Unreadable rather than throw.
     */
    @Test fun pickedImageLoadsThroughSandboxPreview() {
        val f = File(app.cacheDir, "picked.jpg").apply { writeBytes(jpeg(3000, 1000, 80)) }
        val loaded = LocalImages.loadForEditor(app, Uri.fromFile(f)) as LocalImages.Loaded.Ok
        assertEquals(2048, loaded.bitmap.width)
        assertFalse(loaded.bitmap.height > 2048)
        val junk = File(app.cacheDir, "junk.jpg").apply { writeBytes(ByteArray(500) { 7 }) }
        assertTrue(LocalImages.loadForEditor(app, Uri.fromFile(junk)) is LocalImages.Loaded.Unreadable)
    }

    companion object {
        /**
         * Fills the bitmap with one blue and draws a centred yellow circle whose radius is a third
         * of the shorter side, e.g. 200 for 900×600, then compresses at quality q. Output size
         * depends on w, h and q, so callers assert the cap rather than assume it.
         */
        fun jpeg(w: Int, h: Int, q: Int): ByteArray {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            c.drawColor(Color.rgb(30, 90, 160))
            c.drawCircle(w / 2f, h / 2f, minOf(w, h) / 3f, Paint().apply { color = Color.YELLOW })
            return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, q, it) }.toByteArray()
        }
    }
}
