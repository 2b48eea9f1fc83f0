/*
 * Downloads a file of known size over HTTPS into a sibling part file, resuming with Range
 * requests, and renames it onto the destination only when its length matches exactly. download
 * runs a loop that measures the part file, calls fetchOnce for one request, and turns the returned
 * Step or thrown failure into a continue, a restart from zero, a back-off or an abort. fetchOnce
 * checks the status and headers, then hands the body to copyBounded, which writes to the part file
 * and refuses more bytes than expected. The part file's length is the only progress carried
 * between iterations, and attempts, stall time and total connections each bound the loop.
 */
package com.syrodex.app.update

import com.syrodex.app.core.ServerTrust
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.CertificateException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * [ApkDownloader] HTTPS basé sur [HttpURLConnection], sécurisé par [ServerTrust].
 *
 * La reprise n'est supportée que si le serveur renvoie une vraie réponse partielle `206`
 * avec un `Content-Range` correspondant exactement à l'octet demandé et à la taille
 * annoncée. Toute réponse entière, fragment inexploitable ou incohérence repart d'un
 * fichier local vide.
 */
class HttpsApkDownloader(
    private val trust: ServerTrust = ServerTrust.DEFAULT,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    private val maxAttempts: Int = 6,
    private val retryDelaysMs: List<Long> = listOf(2_000L, 5_000L, 10_000L, 20_000L, 30_000L),
    private val stallMs: Long = 5 * 60_000L,
    private val maxConnections: Int = 200,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) : ApkDownloader {

    override suspend fun download(
        url: String,
        dest: File,
        size: Long,
        progress: (downloadedBytes: Long) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Taille acceptée : de 1 octet à 200 Mio.
        if (size < 1L || size > 209_715_200L) {
            throw UpdateException("Mise à jour impossible : les informations publiées sont invalides.")
        }
        val part = partFile(dest)
        // The destination is removed first, so only the part file carries bytes across retries and
        // across calls.
        dest.delete()
        var failures = 0
        // idleSince moves only when the part length changes; no growth for more than stallMs (5
        // min by default) aborts even if attempts remain.
        var idleSince = clock()
        var knownProgress = -1L
        var connections = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            // Re-read every iteration because a failed request may still have appended bytes; a
            // file longer than size cannot be a prefix, so it is dropped.
            var have = if (part.isFile) part.length() else 0L
            if (have > size) {
                part.delete()
                have = 0L
            }
            if (have == size) break

            if (have != knownProgress) {
                knownProgress = have
                idleSince = clock()
            }
            progress(have)

            if (connections >= maxConnections) {
                throw UpdateException("Mise à jour impossible : le téléchargement a échoué.")
            }
            connections += 1

            // Cancellation and UpdateException propagate; other IOExceptions give a null step and
            // take the retry path unless a certificate problem caused them.
            val step = try {
                fetchOnce(url, part, have, size, progress)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: UpdateException) {
                // A rejection for corrupt content also drops the part file, so the next call
                // starts from zero instead of resuming bad bytes.
                if (failure.message == "La mise à jour téléchargée est corrompue ou a été modifiée : elle a été refusée.") {
                    part.delete()
                }
                throw failure
            } catch (failure: IOException) {
                if (causedByCertificate(failure)) {
                    throw UpdateException("Mise à jour impossible : le téléchargement a échoué.")
                }
                null
            }
            if (step == Step.DONE) break
            if (step == Step.RESTART) part.delete()

            val after = if (part.isFile) part.length() else 0L
            // A valid range that was shorter than the remainder loops at once, with no delay.
            if (step == Step.CONTINUE && after > have) {
                failures = 0
                continue
            }

            // Any growth, even from a failed request, resets the count. Example: a request writes
            // 1 MiB then breaks, so failures becomes 0 and the step is null, and the delay index
            // is max(0, 1) - 1 = 0, which gives 2 s.
            failures = if (after > have) 0 else failures + 1
            if (after != have) {
                knownProgress = after
                idleSince = clock()
            }
            if (failures >= maxAttempts || clock() - idleSince > stallMs) {
                throw UpdateException("Mise à jour impossible : le téléchargement a échoué.")
            }
            // A first restart retries at once, and repeated restarts without progress back off.
            if (step == Step.RESTART && failures <= 1) continue
            // The index is failures - 1, capped at the last entry, so with the defaults the 5th
            // failure waits 30 s and the 6th aborts.
            delay(retryDelaysMs[(max(failures, 1) - 1).coerceAtMost(retryDelaysMs.lastIndex)])
        }

        if (!part.isFile || part.length() != size) {
            throw UpdateException("La mise à jour téléchargée est corrompue ou a été modifiée : elle a été refusée.")
        }
        progress(size)
        // If the rename fails, the part file is deleted and the failure is reported as a storage
        // error.
        if (!part.renameTo(dest)) {
            part.delete()
            throw UpdateException("Mise à jour impossible : espace de stockage insuffisant ou inaccessible.")
        }
    }

    /**
     * Effectue une seule requête et indique s'il faut terminer, continuer ou recommencer depuis zéro.
     */
    private suspend fun fetchOnce(
        url: String,
        part: File,
        have: Long,
        size: Long,
        progress: (downloadedBytes: Long) -> Unit,
    ): Step {
        val connection = URL(url).openConnection() as HttpURLConnection
        trust.secure(connection)
        try {
            // Redirects are not followed, so a 3xx reaches the generic failure branch. Identity
            // encoding keeps body bytes comparable with Content-Length and size.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (have > 0L) connection.setRequestProperty("Range", "bytes=$have-")

            val status = connection.responseCode
            val expectedStart: Long
            val expectedBytes: Long
            // A 206 counts only when a Range was sent. Example: with have=1000 and size=5000,
            // "bytes 1000-4999/5000" gives 4000 expected bytes, then DONE. "bytes 1000-2999/5000"
            // gives 2000, then CONTINUE. Any other start or total restarts.
            if (status == HttpURLConnection.HTTP_PARTIAL && have > 0L) {
                val range = UpdateLogic.parseContentRange(connection.getHeaderField("Content-Range"))
                    ?: return Step.RESTART
                if (range.start != have || range.total != size || range.end >= size || range.end < range.start) {
                    return Step.RESTART
                }
                expectedStart = have
                expectedBytes = range.end - range.start + 1L
            } else if (status == HttpURLConnection.HTTP_OK) {
                expectedStart = 0L
                expectedBytes = size
            } else if (status == 416) {
                return Step.RESTART
            } else if (status == 408 || status == 429 || status in 500..599) {
                throw IOException("serveur momentanément indisponible")
            } else {
                throw UpdateException("Mise à jour impossible : le téléchargement a échoué.")
            }

            // -1 means no length was announced. A mismatch restarts a partial response but rejects
            // a full one as corrupt.
            val announced = connection.contentLengthLong
            if (announced != -1L && announced != expectedBytes) {
                if (status == HttpURLConnection.HTTP_PARTIAL) return Step.RESTART
                throw UpdateException("La mise à jour téléchargée est corrompue ou a été modifiée : elle a été refusée.")
            }
            val written = connection.inputStream.use { input ->
                copyBounded(input, part, append = expectedStart > 0L, start = expectedStart, expected = expectedBytes, progress = progress)
            }
            // A short body counts as a transient cut: the bytes already written stay and the next
            // request resumes after them.
            if (written < expectedBytes) throw IOException("téléchargement interrompu")
            return if (expectedStart + written == size) Step.DONE else Step.CONTINUE
        } finally {
            runCatching { connection.disconnect() }
        }
    }

    // Opening without append truncates the part file. Bytes are counted before writing, so a chunk
    // that goes past expected is not written and the attempt is rejected. Progress reports
    // absolute offsets (start + copied).
    private suspend fun copyBounded(
        input: InputStream,
        part: File,
        append: Boolean,
        start: Long,
        expected: Long,
        progress: (downloadedBytes: Long) -> Unit,
    ): Long {
        val output = try {
            FileOutputStream(part, append)
        } catch (e: IOException) {
            throw UpdateException("Mise à jour impossible : espace de stockage insuffisant ou inaccessible.")
        }
        return output.use { stream ->
            val buffer = ByteArray(64 * 1024)
            var copied = 0L
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                copied += read
                if (copied > expected) {
                    throw UpdateException("La mise à jour téléchargée est corrompue ou a été modifiée : elle a été refusée.")
                }
                try {
                    stream.write(buffer, 0, read)
                } catch (e: IOException) {
                    throw UpdateException("Mise à jour impossible : espace de stockage insuffisant ou inaccessible.")
                }
                progress(start + copied)
            }
            try {
                stream.flush()
            } catch (e: IOException) {
                throw UpdateException("Mise à jour impossible : espace de stockage insuffisant ou inaccessible.")
            }
            copied
        }
    }

    // Follows at most ten links of the cause chain, so a cyclic chain still ends. A certificate or
    // peer-verification failure anywhere in them makes download abort instead of retrying.
    private fun causedByCertificate(e: Throwable?): Boolean {
        var cause: Throwable? = e
        repeat(10) {
            if (cause is CertificateException || cause is SSLPeerUnverifiedException) {
                return true
            }
            cause = cause?.cause
        }
        return false
    }

    // DONE means the part file holds size bytes, CONTINUE means a valid range was appended but
    // bytes remain, and RESTART means the part file must be discarded.
    private enum class Step {
        DONE,
        CONTINUE,
        RESTART,
    }

    companion object {
        /**
         * The part file is in dest's directory, named after dest with .part appended; the
         * companion lets it be computed without an instance.
         */
        fun partFile(dest: File): File = File(dest.parentFile, "${dest.name}.part")
    }
}
