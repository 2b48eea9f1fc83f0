/*
 * Shows the profile photo menu and runs the selected action. Choosing opens the system
 * image-and-video picker. Taking a photo first gets camera permission and then captures a Bitmap.
 * Deleting asks for confirmation first. Results from the picker and permission launchers come back
 * through one-slot arrays: the function puts a CompletableDeferred in slot 0 before launching and
 * then suspends until that deferred is completed.
 */
package com.syrodex.app.ui.profile

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.State
import com.syrodex.app.profile.ProfilePhotos
import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.common.hasPermissions
import kotlinx.coroutines.CompletableDeferred

/** Le menu photo : choisir (l'aiguillage image/vidéo) · prendre (caméra=image) · supprimer. */
internal suspend fun rememberPhotoMenuAction(
    canEdit: () -> Boolean,
    dialogs: Dialogs,
    target: PhotoTarget,
    picked: Array<CompletableDeferred<Uri?>?>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    toaster: Toaster,
    context: Context,
    camPerm: Array<CompletableDeferred<Boolean>?>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    avatars: State<Map<String, ProfilePhotos.Avatar>>,
) {
    // Returns before showing any dialog when editing is not allowed.
    if (!canEdit()) return
    val menu = buildList {
        add(Dialogs.Choice(ProfileTexts.CHOOSE, "choose"))
        add(Dialogs.Choice(ProfileTexts.TAKE, "take"))
        // Delete is offered only when the target already has a photo in the current avatars map.
        if (target.has(avatars.value))
            add(Dialogs.Choice(ProfileTexts.DELETE, "delete", destructive = true))
    }
    // Any value other than the three keys matches no branch, so the function just ends.
    when (dialogs.choose(target.title, menu)) {
        "choose" -> {
            val reply = CompletableDeferred<Uri?>()
            picked[0] = reply
            try {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            } catch (e: Exception) {
                // On launch failure the slot is cleared, so no pending deferred is left behind,
                // and the reply is never awaited.
                picked[0] = null
                toaster.show("Sélecteur indisponible sur ce téléphone")
                return
            }
            // A null Uri, such as a cancelled pick, ends the action.
            val uri = reply.await() ?: return
            chooseFlow(context, dialogs, toaster, uri, target)
        }
        "delete" -> {
            if (!dialogs.confirm(target.delTitle, target.delText, "Supprimer", destructive = true)) return
            try {
                target.delete()
                toaster.show(target.deleted)
            } catch (e: Exception) {
                // Falls back to the exception's text when it has no message.
                toaster.show("Erreur : " + (e.message ?: e.toString()))
            }
        }
        "take" -> {
            // The permission request is skipped when the camera is already granted.
            if (!hasPermissions(context, arrayOf(Manifest.permission.CAMERA))) {
                val granted = CompletableDeferred<Boolean>()
                camPerm[0] = granted
                try {
                    permission.launch(Manifest.permission.CAMERA)
                } catch (e: Exception) {
                    camPerm[0] = null
                    // Completing with false lets the await below return at once instead of
                    // suspending.
                    granted.complete(false)
                }
                if (!granted.await()) {
                    toaster.show("Caméra inaccessible")
                    return
                }
            }
            // The camera's second callback argument is ignored, and any result that is not a
            // Bitmap ends the action.
            val bitmap = dialogs.custom { done ->
                Camera { b, _ -> done(b) }
            } as? Bitmap ?: return
            photoFlow(dialogs, toaster, bitmap, target)
        }
    }
}
