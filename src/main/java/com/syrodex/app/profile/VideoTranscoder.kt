package com.syrodex.app.profile

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Transcode une portion recadrée d'une vidéo en WebM/VP8.
 *
 * Vise un plafond de 400 Kio, avec une unique reprise à débit réduit,
 * puis abandonne en déclarant la vidéo trop lourde. Une limite interne
 * de 120 s par tentative borne l'encodage.
 */
class VideoTranscoder(private val context: Context) {

    class Failed(msg: String) : Exception(msg)

    /** Levée pour abandon propre : vidéo de profil impossible sur cet appareil. */
    class Unavailable : Exception(UNAVAILABLE)

    /** Levée quand aucune reprise ne tient sous le plafond. */
    class TooHeavy : Exception("Vidéo trop lourde")

    /** Durée, dimensions en pixels et rotation de la vidéo. */
    data class Probe(val durationMs: Long, val width: Int, val height: Int, val rotation: Int)

    /**
     * Lit les métadonnées de la vidéo sans l'encoder. Null si le flux
     * n'est pas une vidéo ou si ses métadonnées manquent.
     */
    fun probe(uri: Uri): Probe? = MediaMetadataRetriever().run {
        try {
            setDataSource(context, uri)
            if (extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != "yes") return null
            val durationMs = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: return null
            val w = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: return null
            val h = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: return null
            val rotation = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            // Zero or negative duration or size is treated like missing metadata.
            if (durationMs <= 0 || w <= 0 || h <= 0) return null
            // Dimensions redressées selon la rotation.
            if (rotation == 90 || rotation == 270) Probe(durationMs, h, w, rotation)
            else Probe(durationMs, w, h, rotation)
        } catch (_: Throwable) {
            null
        } finally {
            // A failing release is swallowed so it cannot replace the returned value.
            try {
                release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Frame de prévisualisation (cadre du recadrage). Null en cas
     * d'échec de lecture.
     */
    fun frameAt(uri: Uri, timeMs: Long, maxSide: Int = 1280): Bitmap? =
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                // getScaledFrameAtTime exists only from API 27. Older devices decode the frame at
                // full size.
                if (Build.VERSION.SDK_INT >= 27) {
                    // Décodage à l'échelle demandée : jamais de pleine
                    // résolution.
                    val w0 = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: maxSide
                    val h0 = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: maxSide
                    // The scale factor never enlarges the frame. For 1920×1080 with maxSide 1280,
                    // k = 1.5, giving 1280×720. A 640×480 source keeps k = 1.
                    val k = maxOf(1.0, maxOf(w0, h0).toDouble() / maxSide)
                    getScaledFrameAtTime(
                        timeMs * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST,
                        (w0 / k).toInt().coerceAtLeast(1),
                        (h0 / k).toInt().coerceAtLeast(1),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                }
            } catch (_: Throwable) {
                null
            } finally {
                try {
                    release()
                } catch (_: Exception) {
                }
            }
        }

    /**
     * Encode la portion [startMs, startMs+lengthMs] recadrée par [crop]
     * en WebM/VP8. Annulé avec le job appelant (le résultat est jeté).
     */
    suspend fun encode(
        uri: Uri,
        startMs: Long,
        lengthMs: Long,
        crop: FloatArray,
        onProgress: (Float) -> Unit = {},
    ): ByteArray {
        // Captured before switching dispatcher so the transcode callback can poll the caller's own
        // Job; a null Job means the encode can never be reported as cancelled.
        val cancelled = coroutineContext[Job]
        return withContext(Dispatchers.Default) {
            // Pas d'encodeur VP8 → abandon propre avant tout décodage.
            if (!hasVp8Encoder()) throw Unavailable()
            // Clamps the length to 100–4950 ms: 6000 becomes 4950 and 50 becomes 100. startMs is
            // passed through unchanged.
            val effLength = minOf(lengthMs, 4_950L).coerceAtLeast(100)
            // At most two attempts. The second one, at 240 kbps, runs only when the 400 kbps
            // output exceeds the size cap.
            for (bitrate in intArrayOf(BITRATE, 240_000)) {
                // A new extractor is used for each attempt because the finally block releases the
                // previous one.
                val extractor = MediaExtractor()
                val webm = try {
                    extractor.setDataSource(context, uri, null)
                    val videoTrack = (0 until extractor.trackCount).firstOrNull {
                        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                            ?.startsWith("video/") == true
                    } ?: throw Failed("Aucune piste vidéo")
                    extractor.selectTrack(videoTrack)
                    val srcFormat = extractor.getTrackFormat(videoTrack)
                    // Rotation lue dans le format, sinon dans les
                    // métadonnées.
                    val rotation = if (srcFormat.containsKey(MediaFormat.KEY_ROTATION))
                        srcFormat.getInteger(MediaFormat.KEY_ROTATION)
                    else
                        probe(uri)?.rotation ?: 0
                    val src = ExtractorSamples(extractor, srcFormat)
                    // The deadline is per attempt, so two attempts can take up to about 240 s in
                    // total.
                    val deadline = System.nanoTime() + MAX_ENCODE_NS
                    Vp8Core.transcode(
                        src = src,
                        rotation = rotation,
                        startMs = startMs,
                        lenMs = effLength,
                        crop = crop,
                        bitrate = bitrate,
                        onProgress = onProgress,
                        deadlineNs = deadline,
                        null,
                    ) { cancelled != null && !cancelled.isActive }
                } catch (e: Unavailable) {
                    throw e
                } catch (e: Failed) {
                    throw e
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Toute autre erreur remonte en Failed avec son message.
                    throw Failed("Vidéo illisible : ${e.message ?: e.javaClass.simpleName}")
                } finally {
                    try {
                        extractor.release()
                    } catch (_: Exception) {
                    }
                }
                // Checked after transcode returns, so a result finished after cancellation is
                // discarded rather than size-checked or returned.
                if (cancelled != null && !cancelled.isActive)
                    throw CancellationException("annulé")
                // 409_600 bytes is 400 × 1024, the 400 KiB cap.
                if (webm.size <= 409_600) {
                    // Le WebM doit être valide avant d'être rendu.
                    MediaCheck.checkWebm(webm)?.let { reason ->
                        throw Failed("Vidéo invalide ($reason)")
                    }
                    return@withContext webm
                }
                // Trop gros à ce débit : reprise moindre si encore
                // une tentative, sinon abandon.
            }
            throw TooHeavy()
        }
    }

    companion object {
        /** Libellé exact de l'abandon propre. */
        const val UNAVAILABLE = "Vidéo de profil non disponible sur cet appareil"

        const val VP8 = MediaFormat.MIMETYPE_VIDEO_VP8

        /** Limite interne garantissant l'échec borné, jamais le blocage. */
        private const val MAX_ENCODE_NS = 120_000_000_000L

        /** Un encodeur VP8 est-il disponible ? */
        fun hasVp8Encoder(): Boolean = runCatching {
            // Probes with a 320×320 format. Any exception from the codec list counts as no
            // encoder.
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(MediaFormat.createVideoFormat(VP8, 320, 320)) != null
        }.getOrDefault(false)

        /** Un décodeur VP8 est-il disponible pour ces dimensions ? */
        fun hasVp8Decoder(w: Int = 320, h: Int = 320): Boolean = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findDecoderForFormat(MediaFormat.createVideoFormat(VP8, w, h)) != null
        }.getOrDefault(false)

        /** Espacement d'image cible (30 images/s). */
        internal const val FRAME_US = 33_333L

        const val BITRATE = 400_000

        /** Images par seconde. */
        internal const val FPS = 30

        internal const val TIMEOUT_US = 10_000L
    }
}
