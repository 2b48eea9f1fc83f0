/*
 * Shows a full-screen camera inside a Dialog, with a preview, a shutter, a cancel button and a
 * front/back switch when available. The ProfileCamera is remembered for the dialog's lifetime,
 * opened into a WebRTC SurfaceViewRenderer when the view is created, and closed on dispose. Every
 * exit path, whether a shot, cancel, dismiss or open failure, goes through onResult.
 * ProfileCameraDialog adapts that result to a shot-or-cancel pair of callbacks.
 */
package com.syrodex.app.ui.profile

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.syrodex.app.ui.common.KIcons
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/** La caméra intégrée en dialogue : [onShot] reçoit le cliché, [onCancel] la fermeture. */
@Composable
fun ProfileCameraDialog(onShot: (Bitmap) -> Unit, onCancel: () -> Unit) {
    // The camera side is dropped here; a null bitmap, meaning cancel or failure, becomes onCancel.
    Camera { bitmap, _ -> if (bitmap != null) onShot(bitmap) else onCancel() }
}

/**
 * Caméra plein écran ([ProfileCamera]) : aperçu, bascule avant⇄arrière, déclencheur. [onResult]
 * reçoit le cliché et la caméra utilisée (avant = true), ou null si l'utilisateur annule.
 */
@Composable
fun Camera(onResult: (Bitmap?, Boolean) -> Unit) {
    val app = LocalContext.current.applicationContext
    // The camera takes the application context, so it does not hold the activity.
    val camera = remember { ProfileCamera(app) }
    val scope = rememberCoroutineScope()
    // front tracks which camera is active so onResult can report it, and it starts on the front
    // camera.
    var front by remember { mutableStateOf(true) }
    // busy blocks further shutter taps while a snapshot is still suspended.
    var busy by remember { mutableStateOf(false) }
    // The camera is released when the dialog leaves composition, whichever way it closes.
    DisposableEffect(camera) { onDispose { camera.close() } }
    Dialog(
        onDismissRequest = { onResult(null, front) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The factory runs once when the view is created, opening the camera facing front
                // at that moment. An exception from open reports a cancel.
                AndroidView(
                    factory = { ctx ->
                        SurfaceViewRenderer(ctx).also { v ->
                            // No camera (or none usable) closes the dialog as a cancel.
                            runCatching { camera.open(v, front) }.onFailure { onResult(null, front) }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel reports a null bitmap together with the current camera side, the same as
                // dismissing the dialog.
                TextButton(onClick = { onResult(null, front) }, content = ComposableSingletonsProfileCameraKt.cancelLabel)
                // A white circle with no content acts as the shutter.
                FilledIconButton(
                    onClick = {
                        if (busy) return@FilledIconButton
                        busy = true
                        scope.launch {
                            // The snapshot suspends; busy is cleared afterwards. A null shot
                            // leaves the dialog open so the user can try again.
                            val shot = camera.snapshot()
                            busy = false
                            if (shot != null) onResult(shot, front)
                        }
                    },
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White),
                ) {}
                // Without a second camera, a 48dp empty box keeps the SpaceBetween layout
                // balanced, so the shutter stays centred.
                if (camera.canSwitch) {
                    // The camera is switched first and then front is flipped, so front always
                    // names the camera now in use.
                    FilledIconButton(
                        onClick = { camera.switch(); front = !front },
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White.copy(alpha = 0.2f)),
                    ) { Icon(KIcons.Flip, "Changer de caméra", tint = Color.White) }
                } else Box(Modifier.size(48.dp))
            }
        }
    }
}
