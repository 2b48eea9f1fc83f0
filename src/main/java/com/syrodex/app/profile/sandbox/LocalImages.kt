/*
 * Loads a user-picked image for the editor without throwing. It reads the URI into memory under a
 * size cap and asks the out-of-process sanitizer for a re-encoded preview, then decodes that
 * preview into a Bitmap. Only when the sanitizer returns nothing, the device is on API 28 or later
 * and the bytes look like HEIF or AVIF does it fall back to MediaMetadataRetriever with
 * downscaling.
 */
package com.syrodex.app.profile.sandbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import com.syrodex.app.profile.BytesDataSource
import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

object LocalImages {

    /**
     * Result of loadForEditor: TooBig comes only from exceeding the read cap, and every other
     * failure is Unreadable.
     */
    sealed class Loaded {
        class Ok(val bitmap: Bitmap) : Loaded()
        object TooBig : Loaded()
        object Unreadable : Loaded()
    }

    const val TOO_BIG = "Image trop lourde"

    fun loadForEditor(context: Context, uri: Uri): Loaded {
        val bytes = try {
            // 48 shl 20 is 48 MiB; the running total is checked before each write, so the buffer
            // never holds more than this.
            val cap = 48 shl 20
            context.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(65536)
                var total = 0
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // This returns from loadForEditor itself, and use still closes the stream on
                    // the way out.
                    if (total > cap) return Loaded.TooBig
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } catch (_: Throwable) {
            null
        } ?: return Loaded.Unreadable
        if (bytes.isEmpty()) return Loaded.Unreadable

        val decoded = MediaSandbox
            .client(context)
            .localImage(bytes)
        // Once the sanitizer has produced bytes, they decide the outcome: if they fail to decode
        // the result is Unreadable, and the HEIF fallback is not tried.
        if (decoded != null) {
            val bmp = runCatching {
                BitmapFactory
                    .decodeByteArray(decoded, 0, decoded.size)
            }.getOrNull()
            if (bmp != null) return Loaded.Ok(bmp)
            return Loaded.Unreadable
        }

        if (Build.VERSION.SDK_INT >= 28 && isHeif(bytes)) {
            heifViaMediaServer(bytes)
                ?.let { return Loaded.Ok(it) }
        }
        return Loaded.Unreadable
    }

    /**
     * Checks the ISO base media file header: bytes 4 to 7 must read "ftyp" and bytes 8 to 11 must
     * be one of the listed HEIF or AVIF brands. For example, "....ftypheic...." returns true, and
     * any array shorter than 12 bytes returns false.
     */
    fun isHeif(b: ByteArray): Boolean {
        if (b.size < 12) return false
        if (!(b[4] == 'f'.code.toByte() && b[5] == 't'.code.toByte() &&
                b[6] == 'y'.code.toByte() && b[7] == 'p'.code.toByte())
        ) return false
        val brand = String(b, 8, 4, Charsets.US_ASCII)
        return brand in setOf(
            "heic", "heix", "hevc", "hevx", "heim", "heis", "hevm",
            "hevs", "mif1", "msf1", "avif", "avis",
        )
    }

    /**
     * Caps the long edge at 2048 with uniform scaling, so 4032x3024 gives down 1.96875 and becomes
     * 2048x1536, while smaller frames are returned as is. Any exception leaves null, and the
     * retriever is released on every path.
     */
    private fun heifViaMediaServer(bytes: ByteArray): Bitmap? {
        if (Build.VERSION.SDK_INT < 28) return null
        val retriever = MediaMetadataRetriever()
        var primary: Bitmap? = null
        runCatching {
            retriever.setDataSource(BytesDataSource(bytes))
            val frame = retriever.primaryImage ?: return@runCatching
            val longEdge = maxOf(frame.width, frame.height)
            val down = maxOf(1.0, longEdge / 2048.0)
            primary = if (down <= 1.0) frame else {
                Bitmap.createScaledBitmap(
                    frame,
                    (frame.width / down).toInt().coerceAtLeast(1),
                    (frame.height / down).toInt().coerceAtLeast(1),
                    true,
                )
                    .also { if (it !== frame) frame.recycle() }
            }
        }
        runCatching { retriever.release() }
        return primary
    }
}
