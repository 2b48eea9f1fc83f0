package com.syrodex.app.calls

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.syrodex.app.service.ForegroundGate

import kotlinx.coroutines.delay

/**
 * Foreground service that keeps the process alive while a call is running. It declares only the
 * foreground-service types that match the permissions actually granted.
 *
 * The microphone type is requested whenever RECORD_AUDIO is granted, even for an audio-only call.
 * CAMERA is requested only for a video call. MEDIA_PROJECTION is requested only once screen sharing
 * is starting, so it is added lazily when the user initiates a share.
 */
class CallService : Service() {

    /**
     * Runs for every start, including re-declarations from enableCamera and enableProjection, so
     * each call replaces the whole set of foreground types with the one this intent asks for.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var entered = false
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true
        val projection = intent?.getBooleanExtra(EXTRA_PROJECTION, false) == true
        try {
            ServiceCompat.startForeground(
                this,
                4102,
                CallNotifier.ongoing(this),
                types(this, video, projection),
            )
            // Only a declaration that included the requested projection type releases the wait in
            // enableProjection. The fallback below never calls this, so that wait runs until its
            // deadline.
            markStarted(projection)
            entered = true
        } catch (t: Throwable) {
            // Retry without the camera and projection types instead of crashing.
            try {
                ServiceCompat.startForeground(
                    this,
                    4102,
                    CallNotifier.ongoing(this),
                    types(this, video = false, projection = false),
                )
                entered = true
            } catch (ignored: Throwable) {}
        }
        // If a stop raced this start, or the service could not enter the foreground, stop again.
        if (gate.started() || !entered) {
            // stopForeground only applies after a successful startForeground. When both attempts
            // failed, only stopSelf runs.
            if (entered) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
            stopSelf(startId)
        }
        // If the process dies, the service is not restarted with a null intent. A null intent
        // would otherwise be declared with neither camera nor projection.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val engine = CallEngine.getInstance()
        if (engine == null) {
            stopSelf()
            return
        }
        // The engine calls stopSelf when it has finished closing, so the service outlives the task
        // until the call is torn down.
        engine.closeApp { stopSelf() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_PROJECTION = "projection"
        private val gate = ForegroundGate()

        // Sticky request state. `video` records whether the camera is in use (a video call, or a
        // later-enabled camera); `projecting` mirrors that a screen share is active. Keeping them
        // here means a mid-call request re-declares the full set of foreground types instead of
        // clobbering it.
        @Volatile private var video = false
        @Volatile private var projecting = false
        @Volatile private var projectionReady = false

        /**
         * Foreground-service types to declare for the given request, limited to the permissions
         * that are currently granted.
         */
        internal fun types(ctx: Context, video: Boolean, projection: Boolean): Int {
            // Foreground-service types are not used below API 29.
            if (Build.VERSION.SDK_INT < 29) return 0
            var value = 0
            // The microphone and camera constants exist only from API 30. On 29, only projection
            // can be declared.
            if (Build.VERSION.SDK_INT >= 30) {
                if (granted(ctx, Manifest.permission.RECORD_AUDIO)) {
                    value = value or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                }
                if (video && granted(ctx, Manifest.permission.CAMERA)) {
                    value = value or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                }
            }
            // Projection is added without a permission check, unlike microphone and camera.
            if (projection) value = value or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            // Never declare an empty type set on Android 11+.
            if (value == 0 && Build.VERSION.SDK_INT >= 30) {
                // For example, on API 30 with RECORD_AUDIO denied, no video and no projection,
                // this still returns the microphone type.
                value = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            return value
        }

        private fun granted(ctx: Context, p: String): Boolean =
            ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

        /**
         * Start the call service. No-op without a granted RECORD_AUDIO.
         */
        internal fun start(ctx: Context, video: Boolean) {
            if (!granted(ctx, Manifest.permission.RECORD_AUDIO)) return
            // launch reads the sticky flag, so it must be set first.
            this.video = video
            launch(ctx, projection = false)
        }

        /**
         * Re-declare the service with the camera type added, after the user enables video during an
         * audio-only call. Already a camera call → no-op.
         */
        internal fun enableCamera(ctx: Context) {
            if (!granted(ctx, Manifest.permission.RECORD_AUDIO) || video) return
            video = true
            // Keeps an active share in the new declaration.
            launch(ctx, projection = projecting)
        }

        /**
         * Re-declare the service with MEDIA_PROJECTION added, then wait for that declaration before
         * returning. The wait is bounded so a wedged service cannot hang a share forever.
         */
        internal suspend fun enableProjection(ctx: Context) {
            // Set before launching, so a later enableCamera also re-declares projection.
            projecting = true
            launch(ctx, projection = true)
            // The wait polls every 20 ms for at most 1.5 s. It returns either way, and the caller
            // cannot tell whether projection was declared.
            val deadline = System.currentTimeMillis() + 1_500
            while (!projectionReady && System.currentTimeMillis() < deadline) {
                delay(20)
            }
        }

        private fun launch(ctx: Context, projection: Boolean) {
            val app = ctx.applicationContext
            // Reset before starting, so the wait only sees a markStarted from this new
            // declaration.
            projectionReady = false
            val intent = Intent(app, CallService::class.java)
                .putExtra(EXTRA_VIDEO, video)
                .putExtra(EXTRA_PROJECTION, projection)
            // The gate is told before the start is sent, and told again if sending throws.
            gate.starting()
            try {
                ContextCompat.startForegroundService(app, intent)
            } catch (t: Throwable) {
                gate.startFailed()
            }
        }

        /** Mark a foreground declaration that included the projection type requested by the startup intent. */
        internal fun markStarted(projection: Boolean) {
            if (projection) projectionReady = true
        }

        /** The call has ended: drop the sticky request state and stop the foreground service. */
        internal fun stop(ctx: Context) {
            // projectionReady is not reset here. The next launch clears it.
            video = false
            projecting = false
            // stopService is only sent when the gate's stop returns true.
            if (gate.stop()) {
                try {
                    ctx.applicationContext.stopService(
                        Intent(ctx.applicationContext, CallService::class.java),
                    )
                } catch (t: Throwable) {
                }
            }
        }
    }
}
