/*
 * Shows a bottom-sheet menu for a profile photo target, then either deletes the target's photo or
 * runs the import path: system picker, MIME check, editor dialog, square crop, JPEG compression
 * and save. Activity-result callbacks and the suspending menu coroutine meet through remembered
 * one-slot holders of CompletableDeferred. The coroutine stores a deferred before launching the
 * picker, and the callback completes it. Videos go through VideoTranscoder for a clip and a cover
 * image. Other files go through LocalImages and a cropped JPEG.
 */
package com.syrodex.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syrodex.app.profile.ProfileImages
import com.syrodex.app.profile.ProfilePhotos
import com.syrodex.app.profile.ProfileProto
import com.syrodex.app.profile.VideoTranscoder
import com.syrodex.app.profile.sandbox.LocalImages
import com.syrodex.app.ui.common.BottomSheetItem
import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.LocalDialogs
import com.syrodex.app.ui.common.LocalToaster
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.common.VSpace
import com.syrodex.app.ui.theme.K
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Photo de profil d'une cible — menu, édition et envoi.
 */
@Composable
fun rememberPhotoMenu(target: PhotoTarget, canEdit: () -> Boolean = { true }): () -> Unit {
    val context = LocalContext.current
    val dialogs = LocalDialogs.current
    val toaster = LocalToaster.current
    val scope = rememberCoroutineScope()
    val photos by ProfilePhotos.avatars.collectAsState()

    // Un seul résultat attendu à la fois.
    val pendingPick = remember { arrayOfNulls<CompletableDeferred<Uri?>>(1) }
    val pendingPermission = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }
    // Photo ou vidéo depuis le sélecteur système.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        pendingPick[0]?.complete(uri)
        // The slot is cleared after completion, so a result that arrives with no stored request
        // completes nothing.
        pendingPick[0] = null
    }
    val mobileData = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { ok ->
        pendingPermission[0]?.complete(ok)
        pendingPermission[0] = null
    }

    // Each call starts a new coroutine in the composition's scope and reads the current photos
    // value at that moment.
    return {
        scope.launch {
            // custom decides whether the delete item is enabled.
            val custom = target.has(photos)
            val items = buildList {
                // Both item callbacks only dismiss the sheet. The action comes from the value
                // dialogs.sheet returns, matched below as 0 and 1 in the order the items are
                // added.
                add(BottomSheetItem("Importer une photo/vidéo", Icons.Default.AddAPhoto) { dialogs.dismissSheet(); })
                add(BottomSheetItem("Supprimer", Icons.Default.Delete, destructive = true, enabled = custom) {
                    dialogs.dismissSheet();
                })
            }
            when (dialogs.sheet(target.title, items)) {
                // canEdit is evaluated when the first item is chosen, not when the menu is built.
                0 -> if (canEdit()) {
                    val picked = CompletableDeferred<Uri?>()
                    // The deferred must be stored before launch, or the callback would find an
                    // empty slot and the await would never resume.
                    pendingPick[0] = picked
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    // A null Uri, as when the picker is closed without a choice, ends the flow
                    // silently.
                    when (val uri = picked.await()) {
                        null -> {}
                        else -> chooseFlow(context, dialogs, toaster, uri, target)
                    }
                }
                1 -> try {
                    // Deletion runs on the IO dispatcher. Any exception is caught and shown as a
                    // toast with its message.
                    withContext(Dispatchers.IO) { target.delete() }
                    toaster.show("Photo supprimée")
                } catch (e: Exception) {
                    toaster.show("Échec suppression : ${e.message}")
                }
            }
        }
    }
}

@Composable
fun ProfileSettingsHeader(userId: String?, name: String, handle: String?) {
    // Keyed on userId, so a new PhotoTarget.Me is built only when the id changes.
    val me = remember(userId) { PhotoTarget.Me(userId) }
    val openMenu = rememberPhotoMenu(me)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty name falls back to the handle for the avatar.
        ProfileBigAvatar(
            name = name.ifEmpty { handle },
            userId = userId,
            size = 96.dp,
            onClick = { openMenu() },
            label = "Changer la photo de profil",
        )
        VSpace(10.dp)
        Text(name.ifEmpty { "—" }, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        if (!handle.isNullOrEmpty()) {
            Text(
                text = "@$handle",
                style = MaterialTheme.typography.bodyMedium,
                color = K.colors.textSecondary,
            )
        }
        VSpace(6.dp)
        Text(
            text = "Visible par vos contacts, vos groupes et toute personne avec qui vous échangez — pas dans la recherche @pseudo.",
            style = MaterialTheme.typography.bodySmall,
            color = K.colors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
    }
}

/** Branche picker → établit le type → flux d'édition → sauvegarde. */
internal suspend fun chooseFlow(
    context: Context,
    dialogs: Dialogs,
    toaster: Toaster,
    uri: Uri,
    target: PhotoTarget,
) {
    // A failing or null getType becomes "", which sends the Uri down the image branch.
    val mime = try {
        context.contentResolver.getType(uri)
    } catch (e: Exception) {
        null
    } ?: ""
    // For example, "video/mp4" takes the video branch, while "image/png" or an unknown type goes
    // to LocalImages.
    if (mime.startsWith("video/")) {
        // The encoder check runs before anything is probed or decoded, so unsupported devices get
        // an alert and no work is done.
        if (!VideoTranscoder.hasVp8Encoder()) {
            dialogs.alert(target.videoTitle, "Vidéo de profil non disponible sur cet appareil")
            return
        }
        val transcoder = VideoTranscoder(context.applicationContext)
        val probed = withContext(Dispatchers.IO) { transcoder.probe(uri) }
        // Première image de la vidéo.
        val cover = probed?.let { withContext(Dispatchers.IO) { transcoder.frameAt(uri, 0L) } }
        if (probed == null || cover == null) { toaster.show("Vidéo illisible"); return }
        // Cancelling closes with null, and any result that is not an EditorResult also ends the
        // flow.
        val res = dialogs.custom { close ->
            ProfileEditorDialog(
                EditorSource.Video(uri, probed, cover),
                onDone = { close(it) },
                onCancel = { close(null) },
                title = target.videoTitle,
            )
        } as? EditorResult ?: return
        videoFlow(context, dialogs, toaster, uri, res, target)
    } else {
        // The image is loaded on IO. Each of the three outcomes gets its own handling, and only Ok
        // continues to editing.
        when (val loaded = withContext(Dispatchers.IO) { LocalImages.loadForEditor(context, uri) }) {
            is LocalImages.Loaded.Ok -> photoFlow(dialogs, toaster, loaded.bitmap, target)
            LocalImages.Loaded.TooBig -> toaster.show("Image trop lourde")
            LocalImages.Loaded.Unreadable -> toaster.show("Image illisible")
        }
    }
}

internal suspend fun photoFlow(
    dialogs: Dialogs,
    toaster: Toaster,
    bitmap: Bitmap,
    target: PhotoTarget,
) {
    val res = dialogs.custom { close ->
        ProfileEditorDialog(
            EditorSource.Photo(bitmap),
            onDone = { close(it) },
            onCancel = { close(null) },
            title = target.title,
        )
    } as? EditorResult ?: return
    // crop holds fractions as left, top, width, height. For example, [0.25, 0.1, 0.5, 0.5] on an
    // 800×600 bitmap gives RectF(200, 60, 600, 360).
    val bytes = withContext(Dispatchers.Default) {
        val rect = RectF(
            res.crop[0] * bitmap.width,
            res.crop[1] * bitmap.height,
            (res.crop[0] + res.crop[2]) * bitmap.width,
            (res.crop[1] + res.crop[3]) * bitmap.height,
        )
        val square = ProfileImages.square(bitmap, rect)
        val jpeg = ProfileImages.compress(square, ProfileProto.PHOTO_MAX)
        // Only the intermediate square is recycled. The source bitmap passed in is left alone.
        square.recycle()
        jpeg
    }
    // A null from compress ends the flow with a toast, and nothing is saved.
    if (bytes == null) { toaster.show("Image impossible à compresser"); return }
    try {
        // Save failures are caught, and the message, or the exception itself, is shown.
        target.savePhoto(bytes)
        toaster.show(target.saved)
    } catch (e: Exception) {
        toaster.show("Erreur : ${e.message ?: e}")
    }
}

/** Encodage dédié du clip (fenêtre + recadrage), bloquant derrière l'overlay. */
private suspend fun videoFlow(
    context: Context,
    dialogs: Dialogs,
    toaster: Toaster,
    uri: Uri,
    res: EditorResult,
    target: PhotoTarget,
) {
    // A fresh transcoder built on the application context is created for this encode.
    val transcoder = VideoTranscoder(context.applicationContext)
    val pair = try {
        // Everything inside busy runs behind the progress overlay. Each return@busy null below
        // makes pair null.
        dialogs.busy("Préparation de la vidéo…") {
            val clip = transcoder.encode(uri, res.startMs, res.lengthMs, res.crop)
            // Couverture choisie ou, à défaut, une image du début de la fenêtre choisie.
            val source = res.cover ?: withContext(Dispatchers.IO) {
                transcoder.frameAt(uri, res.startMs)
            } ?: return@busy null
            // The same fractional crop that encode receives is applied to the cover frame, so the
            // cover and the clip are framed alike.
            val cover = withContext(Dispatchers.Default) {
                val rect = RectF(
                    res.crop[0] * source.width,
                    res.crop[1] * source.height,
                    (res.crop[0] + res.crop[2]) * source.width,
                    (res.crop[1] + res.crop[3]) * source.height,
                )
                val square = ProfileImages.square(source, rect)
                val jpeg = ProfileImages.compress(square, ProfileProto.PHOTO_MAX)
                square.recycle()
                jpeg
            } ?: return@busy null
            clip to cover
        }
    } catch (e: VideoTranscoder.Unavailable) {
        dialogs.alert(target.videoTitle, "Vidéo de profil non disponible sur cet appareil")
        return
    } catch (e: VideoTranscoder.TooHeavy) {
        toaster.show("Vidéo trop lourde")
        return
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toaster.show(e.message ?: "Vidéo illisible")
        return
    }
    // pair is null when no cover frame could be decoded or its compression failed. Both cases show
    // the same message.
    if (pair == null) { toaster.show("Image impossible à compresser"); return }
    try {
        // first is the encoded clip and second is the cover JPEG.
        target.saveVideo(pair.first, pair.second)
        toaster.show(target.saved)
    } catch (e: Exception) {
        toaster.show("Erreur : ${e.message ?: e}")
    }
}
