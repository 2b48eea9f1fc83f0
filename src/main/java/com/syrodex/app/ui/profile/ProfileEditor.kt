package com.syrodex.app.ui.profile

import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.syrodex.app.profile.ProfileCrop
import com.syrodex.app.profile.VideoTranscoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Éditeur de photo/vidéo de profil : un canevas plein écran avec le média assombri et un disque net
 * au centre (ce qui reste visible = le résultat final). Glisser pour déplacer, pincer pour zoomer ;
 * pour une vidéo, des curseurs règlent le début, la durée et la couverture du segment.
 */

private val Dark = Color(0xFF0E0F12)

/** Dialogue plein écran de recadrage ; [onDone] reçoit le cadrage normalisé et, pour une vidéo, le segment et la couverture choisis. */
@Composable
fun ProfileEditorDialog(
    source: EditorSource,
    onDone: (EditorResult) -> Unit,
    onCancel: () -> Unit,
    title: String? = null
) {
    // Only the application context reaches the transcoder below, so the remembered transcoder
    // holds no reference to this dialog's context.
    val context = LocalContext.current
    val isVideo = source is EditorSource.Video
    // Media width and height in pixels, taken from the bitmap for a photo or from the probe for a
    // video, are what ProfileCrop uses to fit the media into the view.
    val mediaW = when (source) {
        is EditorSource.Photo -> source.bitmap.width.toFloat()
        is EditorSource.Video -> source.probe.width.toFloat()
    }
    val mediaH = when (source) {
        is EditorSource.Photo -> source.bitmap.height.toFloat()
        is EditorSource.Video -> source.probe.height.toFloat()
    }
    // A photo gets a duration of 0, so the segment state below starts at 0 and stays unused.
    val durationMs = if (source is EditorSource.Video) source.probe.durationMs else 0L

    // Cadrage retenu par les gestes.
    val crop = remember { mutableStateOf<ProfileCrop?>(null) }
    // Segment vidéo.
    val startMs = remember { mutableLongStateOf(0L) }
    // The initial segment length is the video's full duration, capped at 5 s: a 3200 ms video
    // starts at 3200, a 12000 ms video at 5000, and a photo at 0.
    val lengthMs = remember { mutableLongStateOf(minOf(5000L, durationMs)) }
    // The cover starts at 0 like startMs, so it begins inside the segment [start, start + length]
    // that the sliders keep it in.
    val coverMs = remember { mutableLongStateOf(0L) }
    // The preview starts as the probe's first frame and is replaced only when an extraction
    // returns a frame.
    val coverPreview = remember {
        mutableStateOf(if (source is EditorSource.Video) source.firstFrame else null)
    }
    // Dernier cadrage calculé, lu par le bouton OK.
    val cropBox: Array<ProfileCrop?> = remember { arrayOfNulls(1) }
    // Transcodeur réutilisé pour les aperçus de couverture.
    val transcoder = remember { VideoTranscoder(context.applicationContext) }

    // Aperçu de la couverture, avec un délai de 250 ms pour espacer les extractions.
    if (source is EditorSource.Video) {
        // Keying on coverMs cancels the running coroutine at each slider change, usually while it
        // is still inside the 250 ms delay, so only a value left unchanged for 250 ms reaches
        // frameAt.
        LaunchedEffect(coverMs.longValue) {
            kotlinx.coroutines.delay(250)
            // Frame extraction runs on the IO dispatcher, and the result is assigned back on the
            // effect's own context.
            val frame = withContext(Dispatchers.IO) {
                transcoder.frameAt(source.uri, coverMs.longValue)
            }
            // A null frame keeps the previous preview instead of clearing it.
            if (frame != null) coverPreview.value = frame
        }
    }

    // Taps outside do not close the dialog, and dropping the platform width lets the column fill
    // the screen; a back press still calls onCancel through onDismissRequest.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Column(Modifier.fillMaxSize().background(Dark)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onCancel) { Text("Annuler", color = Color.White) }
                Text(title ?: if (isVideo) "Vidéo de profil" else "Photo de profil", Modifier.weight(1f),
                    color = Color.White, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium)
                // The click reads cropBox[0], which is written during each composition of the
                // canvas. If the canvas has not composed yet, the click does nothing. For a photo
                // the result still carries start, length and cover, all 0, with a null cover.
                TextButton(onClick = {
                    val c = cropBox[0] ?: return@TextButton
                    onDone(
                        EditorResult(
                            crop = c.cropNormalized(),
                            startMs = startMs.longValue,
                            lengthMs = lengthMs.longValue,
                            coverMs = coverMs.longValue,
                            cover = coverPreview.value
                        )
                    )
                }) { Text("OK", color = MaterialTheme.colorScheme.primary) }
            }

            // ── Canevas plein écran (média + disque) ───────────────────────────────────────────
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(0.dp))
            ) {
                // The layout constraints are converted to pixels because ProfileCrop and the
                // gesture offsets work in pixels.
                val density = LocalDensity.current
                val viewW = with(density) { maxWidth.toPx() }
                val viewH = with(density) { maxHeight.toPx() }

                // The crop from the gestures is reused only while it was built for the same view
                // size. After a resize or rotation, a fresh ProfileCrop replaces it for this
                // composition; it is not written into crop here.
                var c = crop.value
                if (c == null || c.viewW != viewW || c.viewH != viewH) {
                    c = ProfileCrop(mediaW, mediaH, viewW, viewH)
                }
                // The box hands the crop that was just drawn to the OK button's click lambda
                // without triggering recomposition.
                cropBox[0] = c
                // pointerInput restarts only when viewW or viewH change, so the long-lived gesture
                // handler reads the current crop through this updated state rather than the
                // instance it was started with.
                val cNow = rememberUpdatedState(c)

                // The gesture handler gets both the live crop and the mutable state, so it can
                // read the current framing and publish a new one.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(viewW, viewH, CropGestureHandler(cNow, crop))
                        .semantics {
                            contentDescription =
                                "Recadrage : glissez pour déplacer, pincez pour zoomer"
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    when (source) {
                        is EditorSource.Photo -> {
                            val img = remember(source) { source.bitmap.asImageBitmap() }
                            // The photo is drawn centred in the view and then shifted by dx, dy.
                            // For example, with a 1080×1920 view, a shown size of 1500×1000 and dx
                            // = dy = 0, the offset is (-210, 460).
                            Canvas(Modifier.fillMaxSize()) {
                                val sw = c.shownW
                                val sh = c.shownH
                                drawImage(
                                    image = img,
                                    dstOffset = IntOffset(
                                        (viewW / 2f + c.dx - sw / 2f).toInt(),
                                        (viewH / 2f + c.dy - sh / 2f).toInt()
                                    ),
                                    dstSize = IntSize(sw.toInt(), sh.toInt())
                                )
                            }
                        }
                        is EditorSource.Video -> {
                            // The container is the media size times baseScale, in dp. Zoom and
                            // offset are then applied by the graphics layer, which scales around
                            // the container's centre.
                            val cw = with(density) { (c.baseScale * mediaW).toDp() }
                            val ch = with(density) { (c.baseScale * mediaH).toDp() }
                            // Conteneur à la taille du média, zoomé/translaté ;
                            // contenu aligné en haut-gauche = repère image.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                // requiredSize lets the container grow beyond the parent's bounds
                                // when the scaled media is larger than the view.
                                Box(
                                    Modifier
                                        .requiredSize(cw, ch)
                                        .graphicsLayer {
                                            // These layer transforms change only drawing, not
                                            // layout, so pans and zooms do not re-measure the
                                            // video container.
                                            scaleX = c.zoom
                                            scaleY = c.zoom
                                            translationX = c.dx
                                            translationY = c.dy
                                        },
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Première image remplissant le conteneur.
                                    Image(
                                        bitmap = source.firstFrame.asImageBitmap(),
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.FillBounds
                                    )
                                    // Aperçu du segment en lecture en boucle.
                                    SegmentPreview(source.uri, startMs.longValue, lengthMs.longValue, Modifier.fillMaxSize())
                                }
                            }
                        }
                    }

                    // Masque assombri avec disque net au centre.
                    RoundMask(diameter = c.diameter)
                }
            }

            // ── Sélecteur de segment (vidéo uniquement) ────────────────────────────────────────
            if (source is EditorSource.Video) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)
                ) {
                    // The latest start keeps a full segment inside the video: a duration of 12000
                    // and a length of 5000 give 7000. When the result is 0, the slider is
                    // disabled, and its range is widened to 0..1 so it is never empty.
                    val maxStart = (durationMs - lengthMs.longValue).coerceAtLeast(0L)
                    Text("Début : ${fmtSeconds(startMs.longValue)}",
                        color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    // Moving the start also pulls the cover back into the shifted segment, so the
                    // cover never falls outside [start, start + length].
                    Slider(
                        value = startMs.longValue.toFloat(),
                        onValueChange = {
                            startMs.longValue = it.toLong().coerceIn(0L, maxStart)
                            coverMs.longValue =
                                coverMs.longValue.coerceIn(startMs.longValue, startMs.longValue + lengthMs.longValue)
                        },
                        valueRange = 0f..maxOf(1f, maxStart.toFloat()),
                        enabled = maxStart > 0
                    )

                    Text("Durée : ${fmtSeconds(lengthMs.longValue)} (5,0 s au plus)",
                        color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    // The longest length is the duration capped at 5000 ms, and never below 100
                    // ms. For a 300 ms video this gives 300, a minimum of min(500, 300) = 300, a
                    // range of 300..301, and a disabled slider because maxLen ≤ 500.
                    val maxLen = minOf(5000L, durationMs).coerceAtLeast(100L)
                    // After each length change, the start is clamped so the segment still ends
                    // within the video, and then the cover is clamped into the new segment, in
                    // that order.
                    Slider(
                        value = lengthMs.longValue.toFloat(),
                        onValueChange = {
                            lengthMs.longValue = it.toLong().coerceIn(minOf(500L, maxLen), maxLen)
                            // Recadre si le début dépasse la fin de vidéo, borne la couverture.
                            startMs.longValue = startMs.longValue.coerceIn(0L, maxOf(durationMs - lengthMs.longValue, 0L))
                            coverMs.longValue =
                                coverMs.longValue.coerceIn(startMs.longValue, startMs.longValue + lengthMs.longValue)
                        },
                        valueRange = minOf(500f, maxLen.toFloat())..maxOf(maxLen.toFloat(), minOf(500f, maxLen.toFloat()) + 1f),
                        enabled = maxLen > 500
                    )

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The cover time is shown relative to the segment start, while coverMs
                            // itself stays absolute in the video.
                            Text("Couverture : ${fmtSeconds(coverMs.longValue - startMs.longValue)}",
                                color = Color.White, style = MaterialTheme.typography.bodyMedium)
                            // Picks the cover time inside the segment [start, start + length].
                            Slider(
                                value = coverMs.longValue.toFloat(),
                                onValueChange = {
                                    coverMs.longValue = it.toLong()
                                        .coerceIn(startMs.longValue, startMs.longValue + lengthMs.longValue)
                                },
                                valueRange = startMs.longValue.toFloat()..maxOf(startMs.longValue.toFloat() + 1f, (startMs.longValue + lengthMs.longValue).toFloat()),
                                enabled = true
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // The round thumbnail appears only once a preview bitmap exists.
                        coverPreview.value?.let { bmp ->
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = "Couverture choisie",
                                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(28.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            } else {
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * RoundMask is drawn after the media in the same box, so it covers the media and only the central
 * disc shows it unshaded.
 */
@Composable
private fun RoundMask(diameter: Float) {
    Canvas(Modifier.fillMaxSize()) {
        val r = diameter / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        // With the even-odd fill rule, the area inside both the full rectangle and the oval is
        // left unfilled, which punches a clear disc out of the shade.
        val path = Path().apply {
            fillType = PathFillType.EvenOdd
            addRect(Rect(0f, 0f, size.width, size.height))
            addOval(Rect(cx - r, cy - r, cx + r, cy + r))
        }
        // Only the area outside the disc is darkened, at 62% opacity.
        drawPath(path, Color.Black.copy(alpha = 0.62f))
        // Filet.
        drawCircle(color = Color.White.copy(alpha = 0.85f), radius = r,
            center = Offset(cx, cy), style = Stroke(width = 1.5.dp.toPx()))
    }
}

/**
 * Lecture du segment [startMs, startMs + lengthMs] : un contrôle périodique (≈80 ms) ramène la
 * lecture au début du segment dès qu'elle en sort.
 */
@Composable
private fun SegmentPreview(uri: Uri, startMs: Long, lengthMs: Long, modifier: Modifier) {
    // Single-slot arrays serve as mutable holders shared by the texture listener, the loop and the
    // release function. Keying them on the uri gives a new video fresh holders.
    val player = remember(uri) { arrayOfNulls<MediaPlayer>(1) }
    val surface = remember(uri) { arrayOfNulls<Surface>(1) }
    // Valeurs courantes lues par la boucle de contrôle sans la relancer.
    val startLive = rememberUpdatedState(startMs)
    val lenLive = rememberUpdatedState(lengthMs)
    // Leaving composition or changing the uri stops and releases the current player and surface.
    DisposableEffect(uri) {
        onDispose { releaseSegmentPreview(player, surface) }
    }

    // Contrôle de la boucle toutes les ~80 ms.
    LaunchedEffect(uri) {
        // The loop ends only when the coroutine is cancelled, on a uri change or on leaving
        // composition; delay is where that cancellation takes effect.
        while (true) {
            kotlinx.coroutines.delay(80)
            player[0]?.let { mp ->
                try {
                    if (mp.isPlaying) {
                        val pos = mp.currentPosition.toLong()
                        val end = startLive.value + lenLive.value
                        // Rebobine dès que la lecture sort du segment (au-delà de la fin,
                        // ou plus de 300 ms avant le début).
                        if (pos >= end || pos < startLive.value - 300) {
                            mp.seekTo(startLive.value.toInt())
                        }
                    }
                } catch (e: Exception) {
                    // Lecteur dans un état invalide : on réessaie au prochain tour.
                }
            }
        }
    }
    // Recale le curseur de lecture quand le début bouge (nouvelle position de boucle).
    LaunchedEffect(startMs) {
        // A new start takes effect at once rather than waiting for the next loop tick. If the
        // player is not created yet, nothing happens here.
        player[0]?.let { mp -> runCatching { mp.seekTo(startMs.toInt()) } }
    }
    val ctx = LocalContext.current
    // The factory runs once per view, so the listener gets startLive instead of the start value,
    // letting it read the current start later.
    AndroidView(
        factory = { c ->
            TextureView(c).apply {
                // A non-opaque texture lets the first-frame image beneath stay visible where the
                // video has not drawn yet.
                isOpaque = false
                surfaceTextureListener = SegmentTextureListener(player, ctx, uri, surface, start = startLive)
            }
        },
        modifier = modifier
    )
}

/**
 * Stop and release are wrapped separately so a failing stop still releases. Both slots are then
 * cleared, so the loop sees no player, and a second call does nothing.
 */
internal fun releaseSegmentPreview(player: Array<MediaPlayer?>, surface: Array<Surface?>) {
    player[0]?.let { mp -> runCatching { mp.stop() }; runCatching { mp.release() } }
    player[0] = null
    surface[0]?.let { s -> runCatching { s.release() } }
    surface[0] = null
}

/**
 * The French locale uses a decimal comma: 2500 ms gives "2,5 s", matching the "5,0 s" label above.
 */
private fun fmtSeconds(ms: Long): String = String.format(Locale.FRANCE, "%.1f s", ms / 1000.0)
