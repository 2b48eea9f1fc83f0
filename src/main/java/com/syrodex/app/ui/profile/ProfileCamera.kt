/*
 * Runs an in-app camera preview on a WebRTC SurfaceViewRenderer and grabs single frames as
 * Bitmaps. open() must come first: it creates the EGL context, picks a device and starts capture.
 * The capture callback feeds every frame to the renderer and hands one I420 copy to a waiting
 * snapshot() through the shared pending deferred. switch() flips devices and updates the mirror
 * flag that snapshot() also reads. close() tears down in reverse order.
 */
package com.syrodex.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import kotlin.math.max

/**
 * Caméra intégrée : aperçu plein cadre via un SurfaceViewRenderer WebRTC,
 * basculement avant⇄arrière, et capture d'un cliché isolé (Bitmap). La source vidéo ne diffuse
 * que pendant que la caméra est ouverte (close() arrête tout).
 */
class ProfileCamera(private val app: Context) {

    private var egl: EglBase? = null
    private var renderer: SurfaceViewRenderer? = null
    private var helper: SurfaceTextureHelper? = null
    private var capturer: CameraVideoCapturer? = null
    @Volatile private var pending: CompletableDeferred<Pair<VideoFrame.I420Buffer?, Int>>? = null
    @Volatile private var isFront = true

    private val enumerator: CameraEnumerator by lazy {
        if (Camera2Enumerator.isSupported(app)) Camera2Enumerator(app) else Camera1Enumerator(true)
    }

    /** Vrai si l'appareil dispose de plus d'une caméra. */
    val canSwitch: Boolean get() = try {
        enumerator.deviceNames.size > 1
    } catch (_: Exception) {
        false
    }

    fun open(view: SurfaceViewRenderer, front: Boolean) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions()
        )
        val eg = EglBase.create()
        egl = eg
        view.init(eg.eglBaseContext, null)
        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        view.setMirror(front)
        renderer = view
        isFront = front
        val names = enumerator.deviceNames
        // If no device faces the requested way, the first device is used. With no devices at all,
        // error() throws IllegalStateException.
        val name = names.firstOrNull { enumerator.isFrontFacing(it) == front }
            ?: names.firstOrNull()
            ?: error("aucune caméra")
        val cap = enumerator.createCapturer(name, null) ?: error("caméra indisponible")
        val sth = SurfaceTextureHelper.create("kz-profile-camera", eg.eglBaseContext)
        cap.initialize(sth, app, object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: VideoFrame) {
                renderer?.onFrame(frame)
                // pending is cleared before conversion, so only the first frame after snapshot()
                // is taken. If complete() returns false because the deferred was already finished,
                // nobody will own the buffer, so it is released here.
                val p = pending ?: return
                pending = null
                val buf = runCatching { frame.buffer.toI420() }.getOrNull()
                if (!p.complete(buf to frame.rotation) && buf != null) buf.release()
            }
        })
        cap.startCapture(1280, 720, 30)
        capturer = cap
        helper = sth
    }

    fun switch() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(nowFront: Boolean) {
                isFront = nowFront
                // The switch callback may arrive off the UI thread, so the mirror change is posted
                // to the view.
                renderer?.post { renderer?.setMirror(nowFront) }
            }
            override fun onCameraSwitchError(error: String?) {}
        })
    }

    /**
     * Capture une image correspondant à ce qu'affiche l'aperçu, sinon
     * null (caméra pas prête / délai dépassé).
     */
    suspend fun snapshot(): Bitmap? {
        val p = CompletableDeferred<Pair<VideoFrame.I420Buffer?, Int>>()
        pending = p
        // On timeout, pending is cleared so that a later frame is not converted for nobody.
        val (buf, rot) = withTimeoutOrNull(3_000) { p.await() } ?: run {
            pending = null
            return null
        }
        buf ?: return null
        try {
            val w = buf.width
            val h = buf.height
            // Sous-échantillonnage entier quand le côté le plus long atteint 2 × 1280 px ou plus.
            val scale = max(1, max(w, h) / 1280)
            // Example: 1920×1080 gives scale 1 and keeps full size. 2560×1440 gives scale 2 and
            // yields 1280×720.
            val ow = w / scale
            val oh = h / scale
            val pixels = IntArray(ow * oh)
            val yP = buf.dataY; val uP = buf.dataU; val vP = buf.dataV
            val ys = buf.strideY; val us = buf.strideU; val vs = buf.strideV
            // Rows are indexed through the strides because planes can be padded. U and V are half
            // resolution, hence sy / 2 and sx / 2.
            for (y in 0 until oh) {
                val sy = y * scale
                for (x in 0 until ow) {
                    val sx = x * scale
                    // The "and 0xFF" turns the signed byte into 0..255. The offsets and
                    // coefficients apply the BT.601 limited-range YUV to RGB conversion, each
                    // channel clamped to 0..255.
                    val Y = (yP.get(sy * ys + sx).toInt() and 0xFF) - 16
                    val u = (uP.get((sy / 2) * us + sx / 2).toInt() and 0xFF) - 128
                    val v = (vP.get((sy / 2) * vs + sx / 2).toInt() and 0xFF) - 128
                    val yy = 1.164f * Y
                    val r = (yy + 1.596f * v).toInt().coerceIn(0, 255)
                    val g = (yy - 0.392f * u - 0.813f * v).toInt().coerceIn(0, 255)
                    val b = (yy + 2.017f * u).toInt().coerceIn(0, 255)
                    pixels[y * ow + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            val bmp = Bitmap.createBitmap(pixels, ow, oh, Bitmap.Config.ARGB_8888)
            val m = Matrix()
            // Rotation is applied before the horizontal flip. A 90° rotation of 1280×720 gives
            // 720×1280. With neither transform, the unrotated bitmap is returned as is.
            if (rot != 0) m.postRotate(rot.toFloat())
            if (isFront) m.postScale(-1f, 1f) // Même miroir que l'aperçu.
            return if (m.isIdentity) bmp else Bitmap.createBitmap(bmp, 0, 0, ow, oh, m, true)
        } finally {
            // The buffer is released even if conversion throws. The bitmap holds its own copy of
            // the pixels.
            buf.release()
        }
    }

    fun close() {
        // Each release step is wrapped on its own so that one failure does not skip the rest.
        try { capturer?.stopCapture() } catch (_: Exception) {}
        try { capturer?.dispose() } catch (_: Exception) {}
        capturer = null
        try { helper?.dispose() } catch (_: Exception) {}
        helper = null
        try { renderer?.release() } catch (_: Exception) {}
        renderer = null
        // Completing with no buffer wakes a waiting snapshot() instead of leaving it to its timeout.
        pending?.complete(null to 0)
        pending = null
        // EGL is released last because the renderer and the texture helper were created on its
        // context.
        try { egl?.release() } catch (_: Exception) {}
        egl = null
    }
}
