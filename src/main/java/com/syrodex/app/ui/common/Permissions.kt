package com.syrodex.app.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Garde rendue par [rememberMediaGate] : vidéo ou non, puis l'action à lancer. */
typealias MediaGate = (video: Boolean, action: () -> Unit) -> Unit

fun callPermissions(video: Boolean): Array<String> =
    if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    else arrayOf(Manifest.permission.RECORD_AUDIO)

/**
 * An empty array yields true.
 */
fun hasPermissions(context: Context, perms: Array<String>): Boolean =
    perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * Vrai si l'appel peut continuer. Le micro suffit toujours ; un refus de la
 * caméra ne bloque pas l'appel.
 */
fun mediaGateProceeds(result: Map<String, Boolean>, micGranted: Boolean): Boolean {
    // Only the microphone entry counts; a denied camera never blocks the call.
    if (result[Manifest.permission.RECORD_AUDIO] == true) return true
    return micGranted
}

/**
 * Garde d'autorisations micro + caméra au moment de l'appel (pas à l'ouverture
 * de l'app). Appelle [action] une fois les permissions accordées. Sans micro,
 * l'appel ne démarre pas et un message s'affiche.
 */
@Composable
fun rememberMediaGate(): MediaGate {
    val context = LocalContext.current
    val toaster = LocalToaster.current
    // One-slot holder keeps the waiting action across the permission round-trip and survives
    // recomposition.
    val pending = remember { arrayOfNulls<(() -> Unit)>(1) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val action = pending[0]
        // Cleared before any check so an action runs at most once and never on a later, unrelated
        // result.
        pending[0] = null
        if (action == null) return@rememberLauncherForActivityResult
        // Microphone state is re-read from the system, so a grant not reflected in the result map
        // still lets the call proceed.
        val micGranted = hasPermissions(context, arrayOf(Manifest.permission.RECORD_AUDIO))
        if (mediaGateProceeds(result, micGranted)) action()
        else toaster.show("Micro ou caméra inaccessible")
    }

    return remember(launcher) {
        { video: Boolean, action: () -> Unit ->
            val perms = callPermissions(video)
            if (hasPermissions(context, perms)) {
                action()
            } else {
                // Stored before launching so the result callback can find it.
                pending[0] = action
                try {
                    launcher.launch(perms)
                } catch (_: Exception) {
                    // Demande impossible à afficher : on décide d'après le micro seul.
                    pending[0] = null
                    // With an empty map, the decision rests on the current microphone grant alone.
                    if (mediaGateProceeds(emptyMap(), hasPermissions(context, arrayOf(Manifest.permission.RECORD_AUDIO)))) {
                        action()
                    } else {
                        toaster.show("Micro ou caméra inaccessible")
                    }
                }
            }
        }
    }
}
